/*
 * Sets up a list footer row for one of three loading states and returns the same view it was
 * given. It first clears the title, attaches the retry listener and shrinks the text when the
 * system font scale is enlarged. It then branches on network availability, the cache-loaded flag
 * and the two force flags. Offline with nothing cached shows a no-connection icon, message and
 * retry button. Offline with a cache shows a saved-letters progress line unless progress is
 * force-hidden. Online shows either a loading line with a spinner or a search label without one.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.util.NetworkUtils;

public class AdditionalLoadingFooter {

    public static View bindLoadingFooter(View footerView, Context context, boolean isCacheLoaded, View.OnClickListener errorClickListener, boolean forceHideProgress, boolean forceShowProgress) {
        final ViewGroup progressContainer = (ViewGroup) footerView.findViewById(R.id.pullToRefreshTextAndSubtextLayout);
        final ImageView refreshImageView = (ImageView) footerView.findViewById(R.id.pull_to_refresh_image);
        final ProgressBar progress = (ProgressBar) footerView.findViewById(R.id.pull_to_refresh_progress);

        final TextView text = (TextView) footerView.findViewById(R.id.center_title);
        // Clearing first matters: when offline with a cache and forceHideProgress set, no branch
        // below sets text, so the title stays empty.
        text.setText(null);

        final Button repeatRefreshButton = (Button) footerView.findViewById(R.id.repeat);
        repeatRefreshButton.setOnClickListener(errorClickListener);

        // Any scale above 1, for example 1.15, pins both the retry button and the title to 10sp;
        // at the default 1.0 the layout's sizes are kept.
        if(isLargeFont(context)){
            repeatRefreshButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (!isCacheLoaded) {
                progressContainer.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                refreshImageView.setImageResource(R.drawable.mail_app_no_connection);
                refreshImageView.setVisibility(View.VISIBLE);
                // addRule replaces any earlier RIGHT_OF anchor, so a recycled footer that last
                // showed the spinner branch is re-anchored to the icon here.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.pull_to_refresh_image);
                text.setLayoutParams(layoutParams);
                text.setText(R.string.no_connection);
                text.setVisibility(View.VISIBLE);
                // The retry button's visibility is set only in this branch; the other branches
                // leave it as the view already had it.
                repeatRefreshButton.setVisibility(View.VISIBLE);
            } else if(!forceHideProgress){
                progressContainer.setVisibility(View.GONE);
                refreshImageView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.pull_to_refresh_progress);
                text.setLayoutParams(layoutParams);
                text.setText(R.string.mapp_loading_saved_letters);
                text.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
            }
        } else {
            progressContainer.setVisibility(View.GONE);
            refreshImageView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.pull_to_refresh_progress);
            text.setLayoutParams(layoutParams);
            // The same condition drives the label and the spinner. Example: forceShowProgress
            // false and forceHideProgress true gives the search label and a hidden spinner; every
            // other combination gives the loading label with the spinner shown.
            text.setText(forceShowProgress || !forceHideProgress ? R.string.mapp_loading : R.string.pull_to_refresh_search_label);
            text.setVisibility(View.VISIBLE);
            progress.setVisibility(forceShowProgress || !forceHideProgress ? View.VISIBLE : View.GONE);
        }
        return footerView;
    }

    private static boolean isLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale > 1;
    }
}
