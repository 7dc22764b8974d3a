/*
 * Shows the organization list and opens the login of the one chosen. The phonebook entries come
 * from the hosting application's loader into mAll. show() reads the stored favorites on each call
 * and rebuilds mShown through filterAndSort; the adapter holds only names, and a row's position is
 * used to index into mShown. A tap on a row, or a QR code scan when started with the scan extra,
 * passes an org id to selectOrg, which stores it and starts the login.
 */
package epic.mychart.android.library.prelogin.organizationSelection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.OrgSelectionHelper;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The organization list: every organization of the phonebook, favorites first, narrowed by the
 * search text. Choosing one opens its login.
 */
public class OrgSelectionActivity extends AppCompatActivity {
    /**
     * Boolean extra set by launchQrScanner; onCreate opens the scanner when it is true.
     */
    private static final String EXTRA_SCAN_QR = "scanQrCode";
    /**
     * Preference holding the favorite org ids joined by "^", read from the "_sys" preferences
     * file.
     */
    private static final String PREF_WEBSERVERS = "Preference_Webservers";

    /**
     * Every WebServer the loader returned, in list order; entries of any other type are dropped.
     */
    private final List<WebServer> mAll = new ArrayList<>();
    /**
     * The filtered and sorted list; its positions match the adapter rows, which is how a row click
     * finds its server.
     */
    private final List<WebServer> mShown = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private String mQuery = "";

    public static Intent makeIntent(Context context) {
        return new Intent(context, OrgSelectionActivity.class);
    }

    public static void launchQrScanner(Context context) {
        context.startActivity(makeIntent(context).putExtra(EXTRA_SCAN_QR, true));
    }

    /**
     * The organizations whose name, brand name or location holds the query (case ignored), the
     * favorites first in the order they were added ("A^B^"), then the others in list order.
     */
    public static List<WebServer> filterAndSort(List<WebServer> servers, String query, String favorites) {
        // Split on "^": "A^B^" gives [A, B], since split drops trailing empty strings, and a null
        // or empty value gives [""].
        List<String> favs = Arrays.asList((favorites == null ? "" : favorites).split("\\^"));
        // The query is trimmed and lower-cased; an empty query is contained in every text, so
        // every server passes.
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<WebServer> result = new ArrayList<>();
        for (WebServer server : servers) {
            // The three fields are joined with newlines, so a match cannot run across two fields
            // unless the query itself has a newline.
            String text = (server.getWebsiteName() + "\n" + server.getMyChartBrandName() + "\n" + server.getLocation()).toLowerCase(Locale.ROOT);
            if (text.contains(q)) {
                result.add(server);
            }
        }
        // Servers not in the favorites share the key Integer.MAX_VALUE, and List.sort is stable,
        // so they keep their list order. Favorites "B^A^" with servers [A, C, B] give B(0), A(1),
        // C(MAX): [B, A, C].
        result.sort(Comparator.comparingInt(server -> {
            int index = favs.indexOf(server.getOrgId());
            return index < 0 ? Integer.MAX_VALUE : index;
        }));
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(this);
        search.setHint(R.string.wp_org_selection_search_hint);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(mAdapter);
        // The position indexes mShown, which show() keeps aligned with the adapter rows.
        list.setOnItemClickListener((parent, view, position, id) -> selectOrg(mShown.get(position).getOrgId()));
        layout.addView(search);
        // Height 0 with weight 1 lets the list take all the space the search box leaves.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is stored first because show() reads mQuery rather than taking the text
                // as an argument.
                mQuery = s.toString();
                show();
            }
        });

        IAuthenticationComponentHostingApplication app = IAuthenticationComponentHostingApplication.getInstance();
        if (app != null) {
            app.loadPhonebookEntryList(this, entries -> {
                mAll.clear();
                if (entries != null) {
                    // Entries come untyped, so each is checked and only WebServer instances are
                    // kept; a null list leaves mAll empty.
                    for (Object entry : (List<?>) entries) {
                        if (entry instanceof WebServer) {
                            mAll.add((WebServer) entry);
                        }
                    }
                }
                // Called whether or not entries arrived, so the rows are cleared after an empty
                // load.
                show();
            });
        }
        // Only on the first creation, so rotating the screen does not open the scanner a second
        // time.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SCAN_QR, false)) {
            QrCodeScanner.scan(this, this::selectOrg);
        }
    }

    private void show() {
        // Favorites are read again on every call, so a change made elsewhere shows up at the next
        // keystroke or load.
        SharedPreferences prefs = getSharedPreferences("_sys", MODE_PRIVATE);
        mShown.clear();
        mShown.addAll(filterAndSort(mAll, mQuery, prefs.getString(PREF_WEBSERVERS, "")));
        List<String> names = new ArrayList<>();
        for (WebServer server : mShown) {
            names.add(server.getWebsiteName());
        }
        // Rows are replaced after mShown has been rebuilt, so each row position matches its server
        // in mShown.
        mAdapter.clear();
        mAdapter.addAll(names);
    }

    private void selectOrg(String orgId) {
        // A null or empty org id, from a scan or an entry without an OrgId tag, does nothing:
        // nothing is stored and no login opens.
        if (orgId == null || orgId.isEmpty()) {
            return;
        }
        // The choice is stored before the login starts.
        OrgSelectionHelper.selectOrg(orgId);
        startActivity(LoginFragment.makeIntent(this, orgId));
    }
}
