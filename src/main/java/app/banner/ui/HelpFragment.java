/*
 * Builds the help screen: a header with the app's versioned name, HTML help text in a WebView, and
 * two buttons. The feedback button opens an email composer addressed to support. The rate button
 * opens the app's store listing, first through the market URI and then through the web page. Every
 * launch goes through startActivityFailed, and a short toast appears when no app can take the
 * intent.
 */
package app.banner.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calleno.lightbanner.R;

public final class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_help, container, false);
        TextView textView = root.findViewById(R.id.help_header);
        // If the package lookup fails, the header keeps the text from the layout; otherwise the
        // version name fills the format argument.
        try {
            PackageInfo packageInfo = requireActivity().getPackageManager().getPackageInfo(
                    requireActivity().getPackageName(),
                    0
            );
            textView.setText(String.format(getResources().getString(R.string.app_name_versioned), packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((WebView) root.findViewById(R.id.help_txt_block)).loadDataWithBaseURL(
                null,
                getString(R.string.help_content),
                "text/html",
                "utf-8",
                null
        );
        // Starts the intent directly without a chooser; when no installed app accepts it, a toast
        // reports the failure.
        root.findViewById(R.id.help_feedback_bttn).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@company.example" });
            intent.putExtra(Intent.EXTRA_SUBJECT, "Light Banner app feedback");
            if (startActivityFailed(intent)) {
                Toast.makeText(
                        getActivity(),
                        getString(R.string.email_fail_text),
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
        root.findViewById(R.id.help_rate_bttn).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.calleno.lightbanner"));
            if (startActivityFailed(intent)) {
                // The same intent is reused with only its data replaced, so the fallback is still
                // an ACTION_VIEW.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.calleno.lightbanner"));
                if (startActivityFailed(intent)) {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.rate_fail_text),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        return root;
    }

    // Returns true when no activity can handle the intent.
    private boolean startActivityFailed(Intent i) {
        // Only ActivityNotFoundException is caught; any other exception from startActivity
        // propagates to the caller.
        try {
            startActivity(i);
            return false;
        } catch (ActivityNotFoundException e) {
            return true;
        }
    }
}
