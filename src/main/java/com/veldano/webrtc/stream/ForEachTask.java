package com.veldano.webrtc.stream;

import java.util.Spliterator;
import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;

/**
 * CountedCompleter for iterating big lists. <pre><code>
 * MyCollection<MyElement> c; Spliterator<MyElements> s = c.spliterator(); int
 * threshold = ...; new ForEachTask(null, s, myAction, threshold).invoke(); </code>
 * </pre>
 *
 * @param <T>  the type of elements
 */
class ForEachTask<T> extends CountedCompleter<Void> {

	private static final long serialVersionUID = -184037322449856785L;

	final Spliterator<T> spliterator;
	final long threshold;
	final Consumer<T> consumer;

	ForEachTask(ForEachTask<T> parent, Spliterator<T> spliterator, Consumer<T> consumer, long threshold) {
		super(parent);
		this.spliterator = spliterator;
		this.consumer = consumer;
		this.threshold = threshold;
	}

	@Override
	public void compute() {
		Spliterator<T> sub;
		// Splits while the estimate exceeds threshold. With an evenly splitting spliterator, 100
		// items and threshold 25 give 4 leaves of 25. A threshold of 0 splits until trySplit
		// returns null.
		while (spliterator.estimateSize() > threshold && (sub = spliterator.trySplit()) != null) {
			// Each fork raises the pending count, so this task completes only after its children
			// do.
			addToPendingCount(1);
			new ForEachTask<T>(this, sub, consumer, threshold).fork();
		}
		spliterator.forEachRemaining(consumer);
		// Completion reaches the root only when every leaf has finished, which is what invoke
		// waits on.
		propagateCompletion();
	}

}
