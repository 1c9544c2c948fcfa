/*
 * Holds one LLM endpoint's settings; uid is the key the admin calls use to create, update, delete
 * or assign it, and label is its display name.
 */
package net.ixralia.ai.api;

public class AILLMEndpoint {

	public String uid;
	public String label;
	public String url;
	public String model;
	public String apiKey;

	public AILLMEndpoint(String uid, String label, String url, String model, String apiKey) {
		this.uid = uid;
		this.label = label;
		this.url = url;
		this.model = model;
		this.apiKey = apiKey;
	}
}
