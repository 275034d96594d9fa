/*
 * Marks a variant id as active in the core's experiment manager while holding Apptimize.initLock.
 * If a state cache exists and its log call reports the event handled, or if no core exists, it
 * returns without adding the id.
 */
package com.apptimize;

/**
 * A runnable that hands the variant id passed in the constructor to the Apptimize core while holding its lock.
 */
final class VariantActivation implements Runnable {

	final Long variantId;

	VariantActivation(Long variantId) {
		super();
		this.variantId = variantId;
	}

	@Override
	public void run() {
		synchronized (Apptimize.initLock) {
			if (Apptimize.stateCache != null) {
				// Whether the id is added depends on the boolean this log call returns.
				boolean handled = Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1]);
				if (handled) {
					return;
				}
			}

			if (Apptimize.core == null) {
				// With no core the id is logged and dropped, not kept for a later run.
				ApptimizeLog.log(Apptimize.TAG, messages[0]);
				return;
			}

			// variantId is a boxed Long passed on as is, so it may be null here.
			Apptimize.core.getExperimentManager().addActiveId(variantId);
		}
	}
	private static final String[] messages;
	static {
		String[] cc = { "", "" };
		for (int i = 0; i < cc.length; i++) {
			char[] jj = cc[i].toCharArray();
			for (int p = 0; p < jj.length; p++) {
				switch(p%5) {
				case 0: {
					jj[p] = (char) (jj[p] ^ ':');
					break;
				}
				case 1: {
					jj[p] = (char) (jj[p] ^ 'Y');
					break;
				}
				case 2: {
					jj[p] = (char) (jj[p] ^ 16);
					break;
				}
				case 3: {
					jj[p] = (char) (jj[p] ^ '6');
					break;
				}
				case 4: {
					jj[p] = (char) (jj[p] ^ 'R');
					break;
				}
				}
			}
			cc[i] = new String(jj).intern();
		}
		messages=cc;
	}
}
