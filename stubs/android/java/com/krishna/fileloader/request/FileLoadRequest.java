// Stand-in for the file loader library's FileLoadRequest (com.krishna.fileloader.request): the
// request handed to the listener; the app reads nothing from it.
package com.krishna.fileloader.request;

public class FileLoadRequest {
}
