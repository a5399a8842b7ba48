package com.garbenor.core;

/**
 * Shows the state of a content area instead of its data: a fail text or a no-result text.
 */
public interface ContentStatusViewProvider {

	public void setFailText(CharSequence text);

	public void showFailView();

	public void hideFailView();

	public void setNoResultText(CharSequence text);

	public void showNoResultView();

	public void hideNoResultView();
}
