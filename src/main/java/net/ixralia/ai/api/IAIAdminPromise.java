/*
 * Declares the AI admin operations as futures: listing endpoints, system prompts and action
 * assignments, creating, updating, deleting and testing an endpoint, and binding an action to an
 * endpoint uid or clearing that binding.
 */
package net.ixralia.ai.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface IAIAdminPromise {

	CompletableFuture<List<AILLMEndpoint>> listLlmEndpoints();

	CompletableFuture<List<AIActionSystemPrompt>> listActionSystemPrompts();

	CompletableFuture<List<AIActionAssignment>> listActionAssignments();

	// Under the endpoint's own uid
	CompletableFuture<Void> createLlmEndpoint(AILLMEndpoint llmEndpoint);

	CompletableFuture<Void> updateLlmEndpoint(String uid, AILLMEndpoint llmEndpoint);

	CompletableFuture<Void> deleteLlmEndpoint(String uid);

	// Fails with the reason when the endpoint does not answer
	CompletableFuture<Void> testLlmEndpoint(AILLMEndpoint llmEndpoint);

	CompletableFuture<Void> assignAction(String actionId, String llmEndpointUid);

	CompletableFuture<Void> unassignAction(String actionId);
}
