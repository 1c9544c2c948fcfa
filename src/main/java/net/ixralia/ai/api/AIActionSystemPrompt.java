/*
 * Pairs an action id with the system prompt text that the admin API lists for it.
 */
package net.ixralia.ai.api;

public class AIActionSystemPrompt {

	public String actionId;
	public String systemPrompt;

	public AIActionSystemPrompt(String actionId, String systemPrompt) {
		this.actionId = actionId;
		this.systemPrompt = systemPrompt;
	}
}
