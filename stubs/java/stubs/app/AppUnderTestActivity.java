/*
 * Stand-in for the app under test, into which the extension is merged: its launcher activity
 * holds the controls that the commands act on, and its listeners report in the status line, where
 * android.getPropertyValue reads them. Ids are the framework's, so that they have entry names.
 */
package stubs.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public class AppUnderTestActivity extends Activity {
    public static final String[] ROWS = {"Red", "Green", "Blue"};
    public static final String[] GROUPS = {"Fruit", "Vegetables"};
    public static final String[][] CHILDREN = {{"Apple", "Pear"}, {"Carrot", "Leek", "Onion"}};

    /** Registers this activity as the launcher of the target package, as the merged app's is. */
    public static void install() throws PackageManager.NameNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(context.getPackageName(), AppUnderTestActivity.class.getName());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);

        final TextView status = add(screen, new TextView(this), android.R.id.message, 1);
        status.setText("Ready");
        add(screen, new EditText(this), android.R.id.edit, 1);
        Button go = add(screen, new Button(this), android.R.id.button1, 1);
        go.setText("Go");
        go.setOnClickListener(v -> status.setText("Go pressed"));

        ListView list = add(screen, new ListView(this), android.R.id.list, 3);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ROWS));
        list.setOnItemClickListener((parent, view, position, id) -> status.setText("Row " + position + " clicked"));

        ExpandableListView groups = add(screen, new ExpandableListView(this), android.R.id.custom, 3);
        groups.setAdapter(groupsAdapter());
        groups.setOnChildClickListener((parent, view, group, child, id) -> {
            status.setText("Group " + group + " child " + child + " clicked");
            return true;
        });

        add(screen, new DatePicker(this), View.NO_ID, 2);
        add(screen, new TimePicker(this), View.NO_ID, 2);
        add(screen, new CalendarView(this), View.NO_ID, 2);
        add(screen, new WebView(this), View.NO_ID, 1);

        add(screen, new TextView(this), View.NO_ID, 1).setText("Gone");
        screen.getChildAt(screen.getChildCount() - 1).setVisibility(View.GONE);
        add(screen, new TextView(this), View.NO_ID, 1).setText("Invisible");
        screen.getChildAt(screen.getChildCount() - 1).setVisibility(View.INVISIBLE);
        add(screen, new TextView(this), View.NO_ID, 1).setText("Transparent");
        screen.getChildAt(screen.getChildCount() - 1).setAlpha(0);

        setContentView(screen);
    }

    private SimpleExpandableListAdapter groupsAdapter() {
        List<Map<String, String>> groupData = new ArrayList<>();
        List<List<Map<String, String>>> childData = new ArrayList<>();
        for (int i = 0; i < GROUPS.length; i++) {
            groupData.add(Collections.singletonMap("name", GROUPS[i]));
            List<Map<String, String>> children = new ArrayList<>();
            for (String child : CHILDREN[i]) {
                children.add(Collections.singletonMap("name", child));
            }
            childData.add(children);
        }
        String[] from = {"name"};
        int[] to = {android.R.id.text1};
        return new SimpleExpandableListAdapter(this, groupData, android.R.layout.simple_expandable_list_item_1, from, to,
                childData, android.R.layout.simple_list_item_1, from, to);
    }

    private static <V extends View> V add(LinearLayout screen, V view, int id, int weight) {
        view.setId(id);
        screen.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight));
        return view;
    }
}
