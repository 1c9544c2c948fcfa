/*
 * One editable row for an LLM endpoint: four fixed-width inputs, a Test button and a Delete button
 * in a flex row. The owner must install the delete, name-change and test callbacks before the user
 * interacts, because the click and key handlers call them directly. getLlmEndpoint and
 * isIncomplete turn the inputs into a saveable endpoint or flag a half-filled row, and setTesting
 * switches the Test button while a test runs.
 */
package net.ixralia.ui.adminconsole.system.domains.edit.ai;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.function.Consumer;

import net.ixralia.ai.api.AILLMEndpoint;
import net.ixralia.ui.adminconsole.system.domains.l10n.DomainConstants;

/**
 * One LLM endpoint row in the header's column widths. A new row gets a fresh uid.
 */
public class LLMEndpointWidget extends Composite {

	/**
	 * GWT.create generates the message implementation, which all rows share.
	 */
	private static final DomainConstants TEXTS = GWT.create(DomainConstants.class);

	private final String uid;
	private final TextBox name = new TextBox();
	private final TextBox url = new TextBox();
	private final TextBox model = new TextBox();
	private final PasswordTextBox apiKey = new PasswordTextBox();
	private final Button testBtn = new Button(TEXTS.aiTestLlmEndpoint());
	private Consumer<LLMEndpointWidget> onDelete;
	private Consumer<LLMEndpointWidget> onNameChange;
	private Consumer<LLMEndpointWidget> onTest;

	public LLMEndpointWidget(AILLMEndpoint llmEndpoint) {
		FlowPanel row = new FlowPanel();
		// Uses the same flex layout as the header so the columns line up.
		applyRowFlex(row.getElement());
		addColumn(row, name, 130);
		addColumn(row, url, 240);
		addColumn(row, model, 130);
		addColumn(row, apiKey, 130);
		row.add(testBtn);
		row.add(new Button(TEXTS.aiDeleteLlmEndpoint(), (ClickHandler) e -> {
			// Detaches the row before calling onDelete, so the owner receives a row that is
			// already off the page.
			removeFromParent();
			onDelete.accept(this);
		}));
		initWidget(row);

		// An existing endpoint keeps its uid so later calls address the same record; its label
		// fills the name input.
		if (llmEndpoint != null) {
			uid = llmEndpoint.uid;
			name.setValue(llmEndpoint.label);
			url.setValue(llmEndpoint.url);
			model.setValue(llmEndpoint.model);
			apiKey.setValue(llmEndpoint.apiKey);
		} else {
			// Joins two random ints in hex; for example, 1a2b and ffff0001 give 1a2bffff0001. A
			// negative int prints as eight hex digits, so the uid has 2 to 16 hex digits.
			uid = Integer.toHexString(Random.nextInt()) + Integer.toHexString(Random.nextInt());
		}
		// Fires on every key release, so the owner sees each edit of the name.
		name.addKeyUpHandler(e -> onNameChange.accept(this));
		testBtn.addClickHandler(e -> onTest.accept(this));
	}

	private static void addColumn(FlowPanel row, Widget input, int width) {
		input.setWidth(width + "px");
		// border-box makes the set width include padding and border, and flexShrink 0 stops the
		// flex row from narrowing the column, so it stays aligned with the header.
		input.getElement().getStyle().setProperty("boxSizing", "border-box");
		input.getElement().getStyle().setProperty("flexShrink", "0");
		row.add(input);
	}

	// The header and every endpoint row lay their columns side by side.
	public static void applyRowFlex(Element row) {
		row.getStyle().setProperty("display", "flex");
		row.getStyle().setProperty("alignItems", "center");
		row.getStyle().setProperty("gap", "6px");
	}

	public void setOnDelete(Consumer<LLMEndpointWidget> onDelete) {
		this.onDelete = onDelete;
	}

	public void setOnNameChange(Consumer<LLMEndpointWidget> onNameChange) {
		this.onNameChange = onNameChange;
	}

	public void setOnTest(Consumer<LLMEndpointWidget> onTest) {
		this.onTest = onTest;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name.getValue();
	}

	// Null while the URL or the model is empty.
	public AILLMEndpoint getLlmEndpoint() {
		// Name and API key may be empty; only URL and model are required.
		if (url.getValue().isEmpty() || model.getValue().isEmpty()) {
			return null;
		}
		return new AILLMEndpoint(uid, name.getValue(), url.getValue(), model.getValue(), apiKey.getValue());
	}

	// A partly filled row can be neither saved nor left out silently.
	public boolean isIncomplete() {
		// The concatenation is empty only when all four inputs are empty; for example, a row with
		// only a name is not blank and yields no endpoint, so it counts as incomplete.
		boolean blank = (name.getValue() + url.getValue() + model.getValue() + apiKey.getValue()).isEmpty();
		return !blank && getLlmEndpoint() == null;
	}

	public void setTesting(boolean testing) {
		// Disabling the button while testing stops a second test from starting on the same row.
		testBtn.setEnabled(!testing);
		testBtn.setText(testing ? TEXTS.aiTestingLlmEndpoint() : TEXTS.aiTestLlmEndpoint());
	}
}
