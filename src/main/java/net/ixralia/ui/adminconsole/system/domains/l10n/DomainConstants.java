/*
 * A GWT Messages interface for the AI settings texts: each @DefaultMessage is the text used when
 * no translation supplies one, and {0} is replaced by the method's argument.
 */
package net.ixralia.ui.adminconsole.system.domains.l10n;

import com.google.gwt.i18n.client.Messages;

public interface DomainConstants extends Messages {

	@DefaultMessage("AI models")
	String aiLlmEndpointsTitle();

	@DefaultMessage("Add a model")
	String aiAddLlmEndpoint();

	@DefaultMessage("Name")
	String aiLlmEndpointName();

	@DefaultMessage("URL")
	String aiLlmUrl();

	@DefaultMessage("Model")
	String aiLlmModelName();

	@DefaultMessage("API key")
	String aiLlmApiKey();

	@DefaultMessage("Test")
	String aiTestLlmEndpoint();

	@DefaultMessage("Testing...")
	String aiTestingLlmEndpoint();

	@DefaultMessage("Delete")
	String aiDeleteLlmEndpoint();

	@DefaultMessage("Unnamed model")
	String aiLlmEndpointUnnamed();

	@DefaultMessage("None")
	String aiLlmEndpointNone();

	@DefaultMessage("Actions")
	String aiActionsTitle();

	@DefaultMessage("The model each action runs on; none turns it off.")
	String aiActionsIntro();

	@DefaultMessage("Reformulation")
	String aiReformulationAction();

	@DefaultMessage("Summarization")
	String aiSummarizationAction();

	@DefaultMessage("Proofreading")
	String aiProofreadingAction();

	@DefaultMessage("Prompt masking")
	String aiPromptMaskingAction();

	@DefaultMessage("Masks personal data in prompts sent to the other models.")
	String aiPromptMaskingHint();

	@DefaultMessage("Show the system prompt")
	String aiShowSystemPrompt();

	@DefaultMessage("Hide the system prompt")
	String aiHideSystemPrompt();

	@DefaultMessage("The prompt masking model may not serve another action.")
	String aiMaskingLlmEndpointConflict();

	/**
	 * Matches the rule in LLMEndpointWidget.getLlmEndpoint, which needs both a URL and a model
	 * name.
	 */
	@DefaultMessage("Each model needs a URL and a model name.")
	String aiLlmEndpointIncomplete();

	@DefaultMessage("Saving failed: {0}")
	String aiSaveLlmEndpointFailed(String reason);

	@DefaultMessage("Fill in the URL and the model name before testing.")
	String aiTestLlmEndpointIncomplete();

	@DefaultMessage("The model answered.")
	String aiTestLlmEndpointSuccess();

	@DefaultMessage("The model test failed: {0}")
	String aiTestLlmEndpointFailed(String reason);
}
