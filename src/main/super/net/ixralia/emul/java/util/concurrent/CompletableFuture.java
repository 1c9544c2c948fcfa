/*
 * A single-threaded emulation of CompletableFuture for GWT. A future records its value or error
 * once and runs its queued callbacks on completion; each chaining method returns a new future that
 * completes from this one. Callbacks added after completion run at once.
 */
package java.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * GWT does not emulate CompletableFuture: the members the code calls. Failures pass on unwrapped.
 */
public class CompletableFuture<T> {

	private boolean done;
	private T value;
	private Throwable error;
	private final List<Runnable> waiting = new ArrayList<>();

	public boolean complete(T value) {
		return finish(value, null);
	}

	public boolean completeExceptionally(Throwable error) {
		return finish(null, error);
	}

	private boolean finish(T value, Throwable error) {
		// Only the first completion counts; later ones return false and change nothing.
		if (done) {
			return false;
		}
		done = true;
		this.value = value;
		this.error = error;
		// Callbacks run synchronously inside complete, in the order they were added.
		waiting.forEach(Runnable::run);
		return true;
	}

	private void whenDone(Runnable action) {
		if (done) {
			action.run();
		} else {
			waiting.add(action);
		}
	}

	public CompletableFuture<Void> thenAccept(Consumer<? super T> action) {
		CompletableFuture<Void> next = new CompletableFuture<>();
		whenDone(() -> {
			// An error skips the action and passes the same throwable on.
			if (error != null) {
				next.completeExceptionally(error);
				return;
			}
			try {
				action.accept(value);
				next.complete(null);
			} catch (RuntimeException e) {
				// An exception from the action fails the next future instead of escaping from
				// complete.
				next.completeExceptionally(e);
			}
		});
		return next;
	}

	public <U> CompletableFuture<U> thenCompose(Function<? super T, CompletableFuture<U>> fn) {
		CompletableFuture<U> next = new CompletableFuture<>();
		whenDone(() -> {
			if (error != null) {
				next.completeExceptionally(error);
				return;
			}
			CompletableFuture<U> f = fn.apply(value);
			// next mirrors the inner future, whether that future finishes now or later.
			f.whenDone(() -> next.finish(f.value, f.error));
		});
		return next;
	}

	public CompletableFuture<T> exceptionally(Function<Throwable, ? extends T> fn) {
		CompletableFuture<T> next = new CompletableFuture<>();
		// A value passes through unchanged, while an error is replaced by fn's result.
		whenDone(() -> next.complete(error == null ? value : fn.apply(error)));
		return next;
	}

	// Fails with the first failure.
	public static CompletableFuture<Void> allOf(CompletableFuture<?>... futures) {
		CompletableFuture<Void> all = new CompletableFuture<>();
		// The counter sits in an array so the lambdas can decrement it; with three futures it
		// reaches 0 on the third success.
		int[] left = { futures.length };
		// With no futures, no callback will ever fire, so the result completes at once.
		if (left[0] == 0) {
			all.complete(null);
		}
		for (CompletableFuture<?> f : futures) {
			f.whenDone(() -> {
				if (f.error != null) {
					// Later errors or successes no longer change the result, since finish ignores
					// repeated completions.
					all.completeExceptionally(f.error);
				} else if (--left[0] == 0) {
					all.complete(null);
				}
			});
		}
		return all;
	}
}
