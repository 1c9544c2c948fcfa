/*
 * GWT entry point whose onModuleLoad, run when the module starts, calls
 * ImageUpload.exportFunction.
 */
package net.ixralia.ui.imageupload.standalone.client;

import com.google.gwt.core.client.EntryPoint;

import net.ixralia.ui.imageupload.client.ImageUpload;

public class ImageUploadEntryPoint implements EntryPoint {

	@Override
	public void onModuleLoad() {
		ImageUpload.exportFunction();
	}
}
