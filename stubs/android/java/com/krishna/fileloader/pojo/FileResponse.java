// Stand-in for the file loader library's FileResponse (com.krishna.fileloader.pojo): carries the
// loaded body (the saved File).
package com.krishna.fileloader.pojo;

public class FileResponse<T> {

    private final T body;

    public FileResponse(T body) {
        this.body = body;
    }

    public T getBody() {
        return body;
    }
}
