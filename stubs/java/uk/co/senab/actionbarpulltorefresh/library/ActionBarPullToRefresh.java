/*
 * Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh: the builder that wires a
 * PullToRefreshLayout to its listener and to the children that can be pulled.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard(activity);
	}

	public static final class SetupWizard {

		private final Activity activity;
		private boolean allChildrenArePullable;
		private OnRefreshListener listener;

		SetupWizard(Activity activity) {
			this.activity = activity;
		}

		public SetupWizard allChildrenArePullable() {
			allChildrenArePullable = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		/** Without allChildrenArePullable() no child can be pulled. */
		public void setup(PullToRefreshLayout layout) {
			List<View> pullable = new ArrayList<View>();
			if (allChildrenArePullable) {
				for (int i = 0; i < layout.getChildCount(); i++) {
					pullable.add(layout.getChildAt(i));
				}
			}
			layout.setup(activity, pullable, listener);
		}
	}
}
