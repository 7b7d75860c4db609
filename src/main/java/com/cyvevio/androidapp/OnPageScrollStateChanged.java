package com.cyvevio.androidapp;

	/**
	 * Callback for page scroll state changes.
	 */
	interface OnPageScrollStateChanged {
		/**
		 * Called when the page scroll state changes.
		 * 
		 * @param state
		 *            The new scroll state.
		 */
		public void onPageScrollStateChanged(int state);
	}
