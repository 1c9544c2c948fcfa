/*
 * Edits a domain's AI settings in the admin console: a list of LLM endpoint rows, and one dropdown
 * row per AI action for choosing which endpoint serves it. loadModel clears all state and then
 * fetches endpoints, system prompts and action assignments one after another. Endpoint widgets and
 * action rows are linked by endpoint uid: adding, renaming or deleting an endpoint updates the
 * dropdown of every action row. saveModel validates the form, then creates, updates or deletes
 * endpoints by comparing the rows with the uids that were loaded. Only after the creates and
 * updates finish does it assign or unassign each action.
 */
package net.ixralia.ui.adminconsole.system.domains.edit.ai;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.ixralia.ai.api.AIActionAssignment;
import net.ixralia.ai.api.AILLMEndpoint;
import net.ixralia.ai.api.IAIAdminPromise;
import net.ixralia.ai.api.gwt.endpoint.AIAdminGwtEndpoint;
import net.ixralia.core.commons.gwt.JsMapStringJsObject;
import net.ixralia.gwtconsoleapp.base.editor.WidgetElement;
import net.ixralia.gwtconsoleapp.base.editor.gwt.CompositeGwtWidgetElement;
import net.ixralia.gwtconsoleapp.base.editor.gwt.GwtWidgetElement;
import net.ixralia.gwtconsoleapp.base.editor.gwt.IGwtDelegateFactory;
import net.ixralia.gwtconsoleapp.base.editor.gwt.IGwtWidgetElement;
import net.ixralia.gwtconsoleapp.base.notification.Notification;
import net.ixralia.ui.adminconsole.system.domains.DomainKeys;
import net.ixralia.ui.adminconsole.system.domains.l10n.DomainConstants;
import net.ixralia.ui.common.client.forms.Ajax;

/**
 * Widget element registered under TYPE; it holds the endpoint widgets and action rows and keeps
 * their dropdown options in step.
 */
public class EditDomainAIEditor extends CompositeGwtWidgetElement {

	/**
	 * Key that registerType uses to bind this editor into the console's widget element factory.
	 */
	public static final String TYPE = "bm.ac.EditDomainAIEditor";

	/**
	 * Action ids compared against AIActionAssignment.actionId to pick a localized label; the
	 * prompt-masking id also drives the dedicated-endpoint check and the row's extra styling.
	 */
	private static final String REFORMULATION_ACTION_ID = "reformulation";
	private static final String SUMMARIZATION_ACTION_ID = "summarization";
	private static final String PROOFREADING_ACTION_ID = "proofreading";
	private static final String PROMPT_MASKING_ACTION_ID = "prompt-masking";

	private static final DomainConstants TEXTS = GWT.create(DomainConstants.class);

	@UiField
	Button addLlmEndpointBtn;
	@UiField
	HTMLPanel llmEndpointHeader;
	@UiField
	HTMLPanel llmEndpointPanel;
	@UiField
	HTMLPanel actionPanel;
	@UiField
	Label actionsSectionIntro;

	/**
	 * Set by loadModel and passed to every API client, so calls made before loadModel run without
	 * a domain uid.
	 */
	private String domainUid;
	private final List<LLMEndpointWidget> llmEndpointWidgets = new ArrayList<>();
	private final List<ActionRow> actionRows = new ArrayList<>();
	/**
	 * Uids of the endpoints returned by the last load; saveModel uses them to choose update or
	 * create and to find endpoints to delete.
	 */
	private final Set<String> originalLlmEndpointUids = new HashSet<>();

	interface EditDomainAIEditorUiBinder extends UiBinder<HTMLPanel, EditDomainAIEditor> {
	}

	private static EditDomainAIEditorUiBinder uiBinder = GWT.create(EditDomainAIEditorUiBinder.class);

	/**
	 * The header starts hidden because no endpoint widgets exist yet.
	 */
	protected EditDomainAIEditor() {
		initWidget(uiBinder.createAndBindUi(this));
		buildLlmEndpointHeader();
		updateLlmEndpointHeaderVisibility();
		styleAddLlmEndpointButton();
		// Passing null builds a blank endpoint widget, which action dropdowns list under the
		// unnamed text.
		addLlmEndpointBtn.addClickHandler(e -> addLlmEndpointWidget(null));

		actionsSectionIntro.getElement().getStyle().setProperty("color", "#777");
		actionsSectionIntro.getElement().getStyle().setProperty("margin", "0 0 10px");
	}

	/**
	 * The localized label is HTML-escaped before it is joined to the icon markup; the mouse-over
	 * and mouse-out handlers switch the background between two colours.
	 */
	private void styleAddLlmEndpointButton() {
		addLlmEndpointBtn.setHTML("<i class=\"fa fa-plus\" style=\"margin-right:6px;\"></i>"
				+ SafeHtmlUtils.htmlEscape(TEXTS.aiAddLlmEndpoint()));
		addLlmEndpointBtn.getElement().getStyle().setProperty("background", "#fff");
		addLlmEndpointBtn.getElement().getStyle().setProperty("border", "1px dashed #24638F");
		addLlmEndpointBtn.getElement().getStyle().setProperty("color", "#24638F");
		addLlmEndpointBtn.getElement().getStyle().setProperty("padding", "4px 12px");
		addLlmEndpointBtn.getElement().getStyle().setProperty("borderRadius", "3px");
		addLlmEndpointBtn.getElement().getStyle().setProperty("cursor", "pointer");
		addLlmEndpointBtn.getElement().getStyle().setProperty("fontSize", "0.9em");
		addLlmEndpointBtn.getElement().getStyle().setProperty("marginTop", "4px");
		addLlmEndpointBtn.getElement().getStyle().setProperty("marginBottom", "16px");
		addLlmEndpointBtn.addDomHandler(e -> addLlmEndpointBtn.getElement().getStyle().setProperty("background",
				"#eef5fa"), MouseOverEvent.getType());
		addLlmEndpointBtn.addDomHandler(e -> addLlmEndpointBtn.getElement().getStyle().setProperty("background", "#fff"),
				MouseOutEvent.getType());
	}

	/**
	 * Each widget element built for TYPE gets a new editor instance.
	 */
	public static void registerType() {
		GwtWidgetElement.register(TYPE, new IGwtDelegateFactory<IGwtWidgetElement, WidgetElement>() {
			@Override
			public IGwtWidgetElement create(WidgetElement element) {
				return new EditDomainAIEditor();
			}
		});
	}

	/**
	 * Column captions for the endpoint list, with fixed widths of 130, 240, 130 and 130 px, laid
	 * out with the same flex helper the endpoint rows use.
	 */
	private void buildLlmEndpointHeader() {
		FlowPanel row = new FlowPanel();
		LLMEndpointWidget.applyRowFlex(row.getElement());
		row.getElement().getStyle().setProperty("marginBottom", "2px");
		row.getElement().getStyle().setProperty("fontWeight", "bold");
		row.getElement().getStyle().setProperty("color", "#555");

		row.add(headerLabel(TEXTS.aiLlmEndpointName(), 130));
		row.add(headerLabel(TEXTS.aiLlmUrl(), 240));
		row.add(headerLabel(TEXTS.aiLlmModelName(), 130));
		row.add(headerLabel(TEXTS.aiLlmApiKey(), 130));

		llmEndpointHeader.add(row);
	}

	/**
	 * The border-box sizing and a flex-shrink of 0 keep each caption exactly at its pixel width
	 * inside the flex row.
	 */
	private static Label headerLabel(String text, int width) {
		Label l = new Label(text);
		l.setWidth(width + "px");
		l.getElement().getStyle().setProperty("boxSizing", "border-box");
		l.getElement().getStyle().setProperty("flexShrink", "0");
		return l;
	}

	public void loadModel(JavaScriptObject model) {
		JsMapStringJsObject jsModel = model.cast();
		domainUid = jsModel.getString(DomainKeys.domainUid.name());

		// Clearing the panels and all three collections first means a reload rebuilds the rows and
		// does not add to them.
		llmEndpointPanel.clear();
		actionPanel.clear();
		llmEndpointWidgets.clear();
		actionRows.clear();
		originalLlmEndpointUids.clear();
		updateLlmEndpointHeaderVisibility();

		IAIAdminPromise api = new AIAdminGwtEndpoint(Ajax.TOKEN.getSessionId(), domainUid).promiseApi();

		// The calls are nested so that every endpoint widget exists before any action row is
		// built; addActionRow can then list all endpoints and preselect the assigned one.
		api.listLlmEndpoints().thenAccept(llmEndpoints -> {
			llmEndpoints.forEach(llmEndpoint -> {
				originalLlmEndpointUids.add(llmEndpoint.uid);
				addLlmEndpointWidget(llmEndpoint);
			});
			api.listActionSystemPrompts().thenAccept(prompts -> {
				Map<String, String> systemPromptByActionId = new HashMap<>();
				// Prompts are keyed by action id, with a later duplicate overwriting an earlier
				// one; an action without a prompt gets null and shows no prompt toggle.
				prompts.forEach(p -> systemPromptByActionId.put(p.actionId, p.systemPrompt));
				api.listActionAssignments().thenAccept(actions -> {
					actions.forEach(a -> addActionRow(a, systemPromptByActionId.get(a.actionId)));
				});
			});
		});
	}

	/**
	 * Both checks throw a RuntimeException carrying the localized message before any request is
	 * sent. Requests are asynchronous: saveModel returns before they finish, and later failures
	 * only reach the notification handler.
	 */
	public void saveModel(JavaScriptObject model) {
		if (!isMaskingLlmEndpointDedicated()) {
			throw new RuntimeException(TEXTS.aiMaskingLlmEndpointConflict());
		}

		if (llmEndpointWidgets.stream().anyMatch(LLMEndpointWidget::isIncomplete)) {
			throw new RuntimeException(TEXTS.aiLlmEndpointIncomplete());
		}
		IAIAdminPromise api = new AIAdminGwtEndpoint(Ajax.TOKEN.getSessionId(), domainUid).promiseApi();

		List<CompletableFuture<?>> futures = new ArrayList<>();
		Set<String> keptUids = new HashSet<>();
		for (LLMEndpointWidget row : llmEndpointWidgets) {
			AILLMEndpoint llmEndpoint = row.getLlmEndpoint();
			// A row whose getLlmEndpoint returns null is not sent and not added to keptUids, so if
			// its uid came from the server it is deleted below.
			if (llmEndpoint == null) {
				continue;
			}
			keptUids.add(row.getUid());
			// Widgets added in this session have uids outside the loaded set, so they are created
			// rather than updated.
			if (originalLlmEndpointUids.contains(row.getUid())) {
				futures.add(api.updateLlmEndpoint(row.getUid(), llmEndpoint));
			} else {
				futures.add(api.createLlmEndpoint(llmEndpoint));
			}
		}

		// Delete calls are not added to futures, so the assignment phase waits only on creates and
		// updates.
		originalLlmEndpointUids.stream().filter(uid -> !keptUids.contains(uid)).forEach(api::deleteLlmEndpoint);

		// Assignments start only after every create and update has completed, so an action
		// pointing at a newly created endpoint is assigned after that endpoint has been saved.
		CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenCompose(v -> {
			// The same list is reused for the assignment futures once the first batch is done.
			futures.clear();
			for (ActionRow ar : actionRows) {
				String llmEndpointUid = ar.getSelectedLlmEndpointUid();
				// A null selection comes from the "none" entry and turns into an unassign call.
				if (llmEndpointUid != null) {
					futures.add(api.assignAction(ar.actionId, llmEndpointUid));
				} else {
					futures.add(api.unassignAction(ar.actionId));
				}
			}
			return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
		}).exceptionally(e -> {
			Notification.get().reportError(TEXTS.aiSaveLlmEndpointFailed(e.getMessage()));
			return null;
		});
	}

	/**
	 * True when prompt masking has no endpoint, or when no other action uses the masking endpoint.
	 * Example: masking and summarization both on uid A gives false, while masking on A and
	 * summarization on B gives true.
	 */
	private boolean isMaskingLlmEndpointDedicated() {
		String maskingUid = actionRows.stream().filter(ar -> PROMPT_MASKING_ACTION_ID.equals(ar.actionId)).findFirst()
				.map(ActionRow::getSelectedLlmEndpointUid).orElse(null);
		if (maskingUid == null) {
			return true;
		}
		return actionRows.stream().filter(ar -> !PROMPT_MASKING_ACTION_ID.equals(ar.actionId))
				.noneMatch(ar -> maskingUid.equals(ar.getSelectedLlmEndpointUid()));
	}

	/**
	 * The delete and rename callbacks look up action options by the widget's uid, so every action
	 * dropdown follows changes to this endpoint.
	 */
	private void addLlmEndpointWidget(AILLMEndpoint llmEndpoint) {
		LLMEndpointWidget row = new LLMEndpointWidget(llmEndpoint);
		row.setOnDelete(r -> {
			llmEndpointWidgets.remove(r);
			for (ActionRow ar : actionRows) {
				ar.removeLlmEndpointOption(r.getUid());
			}
			updateLlmEndpointHeaderVisibility();
		});
		row.setOnNameChange(r -> {
			for (ActionRow ar : actionRows) {
				ar.renameLlmEndpointOption(r.getUid(), r.getName());
			}
		});
		row.setOnTest(this::testLlmEndpoint);
		llmEndpointPanel.add(row);
		llmEndpointWidgets.add(row);

		// A blank widget gets an empty label, which addLlmEndpointOption replaces with the unnamed
		// text.
		String label = (llmEndpoint != null && llmEndpoint.label != null) ? llmEndpoint.label : "";

		for (ActionRow ar : actionRows) {
			ar.addLlmEndpointOption(row.getUid(), label);
		}
		updateLlmEndpointHeaderVisibility();
	}

	private void updateLlmEndpointHeaderVisibility() {
		llmEndpointHeader.setVisible(!llmEndpointWidgets.isEmpty());
	}

	/**
	 * Nothing is sent if the row cannot build an endpoint. The testing state is cleared on both
	 * success and failure.
	 */
	private void testLlmEndpoint(LLMEndpointWidget row) {
		AILLMEndpoint llmEndpoint = row.getLlmEndpoint();
		if (llmEndpoint == null) {
			Notification.get().reportError(TEXTS.aiTestLlmEndpointIncomplete());
			return;
		}
		row.setTesting(true);
		IAIAdminPromise api = new AIAdminGwtEndpoint(Ajax.TOKEN.getSessionId(), domainUid).promiseApi();
		api.testLlmEndpoint(llmEndpoint).thenAccept(r -> {
			row.setTesting(false);
			Notification.get().reportInfo(TEXTS.aiTestLlmEndpointSuccess());
		}).exceptionally(e -> {
			row.setTesting(false);
			Notification.get().reportError(TEXTS.aiTestLlmEndpointFailed(e.getMessage()));
			return null;
		});
	}

	/**
	 * Endpoint options are appended after the "none" entry, so index 0 stays "none".
	 */
	private void addActionRow(AIActionAssignment assignment, String systemPrompt) {
		ActionRow row = new ActionRow(assignment.actionId, systemPrompt);
		for (LLMEndpointWidget llmEndpointWidget : llmEndpointWidgets) {
			row.addLlmEndpointOption(llmEndpointWidget.getUid(), llmEndpointWidget.getName());
		}
		// If the assigned uid matches no option, selectLlmEndpoint leaves "none" selected.
		if (assignment.llmEndpointUid != null) {
			row.selectLlmEndpoint(assignment.llmEndpointUid);
		}
		actionPanel.add(row.asWidget(resolveActionLabel(assignment)));
		actionRows.add(row);
	}

	/**
	 * Any action id outside the four known ones is shown as its raw id.
	 */
	private String resolveActionLabel(AIActionAssignment assignment) {
		switch (assignment.actionId) {
		case REFORMULATION_ACTION_ID:
			return TEXTS.aiReformulationAction();
		case SUMMARIZATION_ACTION_ID:
			return TEXTS.aiSummarizationAction();
		case PROOFREADING_ACTION_ID:
			return TEXTS.aiProofreadingAction();
		case PROMPT_MASKING_ACTION_ID:
			return TEXTS.aiPromptMaskingAction();
		default:
			return assignment.actionId;
		}
	}

	/**
	 * One action's dropdown, whose option values are endpoint uids; index 0 is always the "none"
	 * entry, with the empty value.
	 */
	static class ActionRow {
		final String actionId;
		private final String systemPrompt;
		private final ListBox llmEndpointSelect = new ListBox();

		ActionRow(String actionId, String systemPrompt) {
			this.actionId = actionId;
			this.systemPrompt = systemPrompt;
			llmEndpointSelect.addItem(TEXTS.aiLlmEndpointNone(), "");
		}

		void addLlmEndpointOption(String uid, String name) {
			// An empty name is shown as the unnamed text.
			llmEndpointSelect.addItem(name.isEmpty() ? TEXTS.aiLlmEndpointUnnamed() : name, uid);
		}

		/**
		 * Only the first option with the matching uid is relabelled.
		 */
		void renameLlmEndpointOption(String uid, String name) {
			for (int i = 0; i < llmEndpointSelect.getItemCount(); i++) {
				if (uid.equals(llmEndpointSelect.getValue(i))) {
					llmEndpointSelect.setItemText(i, name.isEmpty() ? TEXTS.aiLlmEndpointUnnamed() : name);
					return;
				}
			}
		}

		void removeLlmEndpointOption(String uid) {
			for (int i = 0; i < llmEndpointSelect.getItemCount(); i++) {
				if (uid.equals(llmEndpointSelect.getValue(i))) {
					// Moving the selection to "none" before removing the option means a deleted
					// endpoint leaves the action unassigned.
					if (llmEndpointSelect.isItemSelected(i)) {
						llmEndpointSelect.setSelectedIndex(0);
					}
					llmEndpointSelect.removeItem(i);
					return;
				}
			}
		}

		/**
		 * If no option matches, the current selection is left unchanged.
		 */
		void selectLlmEndpoint(String llmEndpointUid) {
			for (int i = 0; i < llmEndpointSelect.getItemCount(); i++) {
				if (llmEndpointSelect.getValue(i).equals(llmEndpointUid)) {
					llmEndpointSelect.setSelectedIndex(i);
					return;
				}
			}
		}

		/**
		 * The empty value of the "none" entry becomes null, which saveModel reads as unassign.
		 */
		String getSelectedLlmEndpointUid() {
			String v = llmEndpointSelect.getSelectedValue();
			return v.isEmpty() ? null : v;
		}

		/**
		 * The prompt-masking row gets a dashed top border and a hint. A non-empty system prompt is
		 * shown in a block that starts hidden behind a toggle link.
		 */
		Widget asWidget(String label) {
			boolean masking = PROMPT_MASKING_ACTION_ID.equals(actionId);

			FlowPanel container = new FlowPanel();
			if (masking) {
				container.getElement().getStyle().setProperty("marginTop", "14px");
				container.getElement().getStyle().setProperty("paddingTop", "10px");
				container.getElement().getStyle().setProperty("borderTop", "1px dashed #ccc");
			}

			HorizontalPanel row = new HorizontalPanel();
			row.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
			Label l = new Label(label);
			l.setWidth("200px");
			row.add(l);
			row.add(llmEndpointSelect);
			container.add(row);

			if (masking) {
				HTML hint = new HTML();
				hint.setText(TEXTS.aiPromptMaskingHint());
				hint.getElement().getStyle().setProperty("margin", "4px 0 4px 200px");
				hint.getElement().getStyle().setProperty("color", "#777");
				hint.getElement().getStyle().setProperty("fontSize", "0.85em");
				hint.getElement().getStyle().setProperty("fontStyle", "italic");
				hint.getElement().getStyle().setProperty("maxWidth", "500px");
				container.add(hint);
			}

			// setText shows the prompt as plain text, not HTML, and the pre-wrap style keeps its
			// line breaks.
			if (systemPrompt != null && !systemPrompt.isEmpty()) {
				HTML promptBlock = new HTML();
				promptBlock.getElement().getStyle().setProperty("whiteSpace", "pre-wrap");
				promptBlock.getElement().getStyle().setProperty("margin", "6px 0 10px 200px");
				promptBlock.getElement().getStyle().setProperty("padding", "10px 14px");
				promptBlock.getElement().getStyle().setProperty("border", "1px solid #d8d8d8");
				promptBlock.getElement().getStyle().setProperty("borderRadius", "4px");
				promptBlock.getElement().getStyle().setProperty("background", "#f7f7f7");
				promptBlock.getElement().getStyle().setProperty("fontFamily", "monospace");
				promptBlock.getElement().getStyle().setProperty("fontSize", "0.85em");
				promptBlock.getElement().getStyle().setProperty("color", "#444");
				promptBlock.getElement().getStyle().setProperty("maxWidth", "600px");
				promptBlock.setText(systemPrompt);
				promptBlock.setVisible(false);

				Anchor toggle = new Anchor();
				toggle.getElement().getStyle().setProperty("marginLeft", "200px");
				toggle.getElement().getStyle().setProperty("display", "inline-block");
				toggle.getElement().getStyle().setProperty("color", "#24638F");
				toggle.getElement().getStyle().setProperty("textDecoration", "none");
				toggle.getElement().getStyle().setProperty("fontSize", "0.9em");
				toggle.getElement().getStyle().setProperty("cursor", "pointer");
				setSystemPromptToggleLabel(toggle, false);
				// Each click flips the block's visibility and then updates the caret and caption
				// to match.
				toggle.addClickHandler(e -> {
					boolean newVisible = !promptBlock.isVisible();
					promptBlock.setVisible(newVisible);
					setSystemPromptToggleLabel(toggle, newVisible);
				});

				container.add(toggle);
				container.add(promptBlock);
			}
			return container;
		}

		/**
		 * The caption is escaped before it is joined to the icon markup; the icon class is one of
		 * two fixed values.
		 */
		private static void setSystemPromptToggleLabel(Anchor toggle, boolean expanded) {
			String caretIcon = expanded ? "fa-chevron-down" : "fa-chevron-right";
			String label = expanded ? TEXTS.aiHideSystemPrompt() : TEXTS.aiShowSystemPrompt();
			toggle.setHTML("<i class=\"fa " + caretIcon + "\" style=\"margin-right:6px;font-size:0.85em;\"></i>"
					+ SafeHtmlUtils.htmlEscape(label));
		}
	}
}
