/*
 * Counts frames and suppresses buffer and GUI flushes while a frame batch is open. Between
 * beginFrame and endFrame, flushBuffer and flushGui only increment skip counters; outside a batch
 * they forward to DadEffectIconApi.
 */
package com.telrerex.healthbars.api;

/**
 * <p>Per-frame batching for large mob crowds: flushes are skipped between
 * {@link #beginFrame()} and {@link #endFrame()}.</p>
 */
public final class CrowdBatchAccelerator {
	private static boolean frameBatch;
	private static long frames;
	private static long skippedBufferFlushes;
	private static long skippedGuiFlushes;

	private CrowdBatchAccelerator() {
	}

	public static void beginFrame() {
		frameBatch = true;
		frames++;
	}

	/**
	 * Nothing is flushed here, so anything skipped during the batch must be flushed by the caller
	 * after this call.
	 */
	public static void endFrame() {
		frameBatch = false;
	}

	public static boolean isBatching() {
		return frameBatch;
	}

	public static void flushBuffer(Object bufferSource) {
		if (frameBatch) {
			skippedBufferFlushes++;
			return;
		}
		DadEffectIconApi.flushBuffer(bufferSource);
	}

	public static void flushGui(Object guiGraphics) {
		if (frameBatch) {
			skippedGuiFlushes++;
			return;
		}
		DadEffectIconApi.flushGui(guiGraphics);
	}

	public static long frames() {
		return frames;
	}

	public static long skippedBufferFlushes() {
		return skippedBufferFlushes;
	}

	public static long skippedGuiFlushes() {
		return skippedGuiFlushes;
	}

	/**
	 * Only the counters are reset; an open batch stays open.
	 */
	public static void resetStats() {
		frames = 0L;
		skippedBufferFlushes = 0L;
		skippedGuiFlushes = 0L;
	}
}
