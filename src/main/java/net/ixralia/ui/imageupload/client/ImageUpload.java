package net.ixralia.ui.imageupload.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import net.ixralia.ui.common.client.forms.Ajax;

/**
 * The page's JavaScript function imageUpload(onUploaded): a dialog sends the chosen image to the
 * core's image store, and onUploaded receives its id.
 */
public class ImageUpload {

	public static native void exportFunction() /*-{
		$wnd.imageUpload = $entry(function(onUploaded) {
			@net.ixralia.ui.imageupload.client.ImageUpload::open(*)(onUploaded);
		});
	}-*/;

	private static void open(JavaScriptObject onUploaded) {
		DialogBox dialog = new DialogBox();
		dialog.setText("Upload an image");
		FileUpload file = new FileUpload();
		file.getElement().setAttribute("accept", "image/*");
		Label status = new Label();
		FlowPanel panel = new FlowPanel();
		panel.add(file);
		panel.add(status);
		panel.add(new Button("Upload", (ClickHandler) e -> {
			if (file.getFilename().isEmpty()) {
				status.setText("Choose an image first.");
				return;
			}
			status.setText("Uploading...");
			upload(file.getElement(), Ajax.TOKEN.getSessionId(), onUploaded, dialog, status);
		}));
		panel.add(new Button("Cancel", (ClickHandler) e -> dialog.hide()));
		dialog.setWidget(panel);
		dialog.center();
	}

	private static native void upload(Element input, String sessionId, JavaScriptObject onUploaded, DialogBox dialog,
			Label status) /*-{
		var xhr = new $wnd.XMLHttpRequest();
		xhr.open('POST', '/api/images');
		xhr.setRequestHeader('BMSessionId', sessionId);
		xhr.onloadend = $entry(function() {
			if (xhr.status < 200 || xhr.status >= 300) {
				status.@com.google.gwt.user.client.ui.Label::setText(Ljava/lang/String;)('Upload failed: ' + xhr.status);
				return;
			}
			dialog.@com.google.gwt.user.client.ui.PopupPanel::hide()();
			onUploaded(xhr.responseText);
		});
		var data = new $wnd.FormData();
		data.append('image', input.files[0]);
		xhr.send(data);
	}-*/;
}
