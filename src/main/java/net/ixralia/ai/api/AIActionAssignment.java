package net.ixralia.ai.api;

/**
 * The endpoint an AI action runs on; llmEndpointUid is null while the action is unassigned.
 */
public class AIActionAssignment {

	public String actionId;
	public String llmEndpointUid;

	public AIActionAssignment(String actionId, String llmEndpointUid) {
		this.actionId = actionId;
		this.llmEndpointUid = llmEndpointUid;
	}
}
