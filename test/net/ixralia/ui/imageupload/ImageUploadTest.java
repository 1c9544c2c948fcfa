/*
 * Tests the image upload dialog end to end through the example page. Clicking Upload with no file
 * must show a message, and uploading a 2x2 PNG must fill the page's imageId element with an id
 * under which the core stub's image map stores the same bytes.
 */
package net.ixralia.ui.imageupload;

import static net.ixralia.Servers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.htmlunit.html.*;
import org.junit.jupiter.api.Test;

import net.ixralia.stubs.CoreStub;

class ImageUploadTest {

	@Test
	void uploadHandsTheStoredIdToThePage() throws Exception {
		HtmlPage page = browser().getPage(url("/imageupload/example.html"));
		page.getElementById("upload").click();
		waitFor(() -> page.querySelector("input[type=file]") != null);
		HtmlElement upload = page.getFirstByXPath("//button[.='Upload']");
		// Counted before uploading, since the stub's map is static and other tests in the run may
		// have stored images already.
		int stored = CoreStub.images.size();
		upload.click();
		assertTrue(page.asNormalizedText().contains("Choose an image first."));

		File png = File.createTempFile("image", ".png");
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		page.<HtmlFileInput>querySelector("input[type=file]").setFiles(png);
		upload.click();
		// The page fills imageId only after the upload answers, so the id is read after this wait.
		waitFor(() -> !page.getElementById("imageId").getTextContent().isEmpty());
		assertEquals(stored + 1, CoreStub.images.size());
		assertArrayEquals(Files.readAllBytes(png.toPath()),
				CoreStub.images.get(page.getElementById("imageId").getTextContent()).getBytes());
	}
}
