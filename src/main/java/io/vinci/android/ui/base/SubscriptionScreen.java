/*
 * Builds a screen with a close control and three buttons. Each button hands its own fixed id
 * string to setActivityTitle. setupViews also posts a Runnable that pops the current controller,
 * so the router removes this screen soon after its views are set up.
 */
package io.vinci.android.ui.base;

import android.view.View;
import android.widget.Button;

import io.vinci.android.MainActivity;
import io.vinci.android.R;
import io.vinci.android.util.PreferencesStore;

public class SubscriptionScreen extends BaseFragment {
	static boolean shouldShowOffer() {
		// the offer is switched off
		if (true) { return false; }

		int count = PreferencesStore.getSubscriptions().getIntOrZero("subscription_show.v2");
		PreferencesStore.getSubscriptions().putInt("subscription_show.v2", count + 1);
		return count % 10 == 0;
	}

	@Override
	public void close() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null && false) {
			activity.onFilterReady();
		}
		super.close();
	}

	@Override
	public int getLayoutId() {
		return R.layout.screen_subscription;
	}

	@Override
	public void setupViews() {
		rootView.findViewById(R.id.closeView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close control pops this screen off the router.
				getRouter().popCurrentController();
			}
		});

		Button skuDefault = (Button) rootView.findViewById(R.id.skuDefault);
		Button skuYear = (Button) rootView.findViewById(R.id.skuYear);
		Button skuFree = (Button) rootView.findViewById(R.id.skuFree);

		// The %s is filled from a one-element array holding null.
		skuDefault.setText(String.format("%s в месяц", new Object[]{null}));
		skuDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each button passes a different fixed id string; "vincipremium1" belongs to the
				// default button.
				setActivityTitle("vincipremium1");
			}
		});

		skuYear.setText(String.format("%s в год", new Object[]{null}));
		skuYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setActivityTitle("vincipremium_year");
			}
		});

		skuFree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setActivityTitle("vincipremium_trial");
			}
		});

		if (true) {
			// Posting defers the pop until after setupViews returns, so the router is not changed
			// while the view is still being set up.
			post(new Runnable() {
				@Override
				public void run() {
					getRouter().popCurrentController();
				}
			});
		}
	}
}
