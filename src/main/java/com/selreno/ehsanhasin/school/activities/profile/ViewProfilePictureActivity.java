/*
 * Shows one image URL full screen in a zoomable PhotoView, loaded with Glide. The launching
 * intent's action must match one of three recognized strings (compared ignoring case). All three
 * load the "picture" extra the same way, while any other action, or none, leaves the view empty.
 */
package com.selreno.ehsanhasin.school.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.selreno.ehsanhasin.school.R;
import com.github.chrisbanes.photoview.PhotoView;

public class ViewProfilePictureActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_profile_picture);


        // PhotoView supplies pinch zoom and pan for the loaded image.
        PhotoView imageView = findViewById(R.id.imageView);

        Intent intent=getIntent();
        // Without an action, nothing is loaded and the view stays blank.
        if(intent.getAction()!=null){
            String action=intent.getAction();
            // The no-image drawable shows while loading, and the error drawable replaces it if
            // loading fails.
            if (action.equalsIgnoreCase("com.selreno.ehsanhasin.school.viewAnswerPicture"))
                Glide.with(this)
                        .load(intent.getStringExtra("picture"))
                        .placeholder(R.drawable.img_no_image)
                        .error(R.drawable.img_error_image)
                        .into(imageView);

            else if (action.equalsIgnoreCase("com.selreno.ehsanhasin.school.viewProfilePicture"))
                Glide.with(this)
                        .load(intent.getStringExtra("picture"))
                        .placeholder(R.drawable.img_no_image)
                        .error(R.drawable.img_error_image)
                        .into(imageView);
            else if (action.equalsIgnoreCase("com.selreno.ehsanhasin.school.viewQuestionPicture"))
                Glide.with(this)
                        .load(intent.getStringExtra("picture"))
                        .placeholder(R.drawable.img_no_image)
                        .error(R.drawable.img_error_image)
                        .into(imageView);
        }
    }
}
