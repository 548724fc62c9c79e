/*
 * The screen is built in code from STATIONS, with no layout file. onCreate walks the map once and
 * fills two lists in the same order: the titles shown in rows and the matching screen classes. A
 * tapped row's position then picks its class straight from screens, so the rows and the classes
 * must stay in step.
 */
package com.fenvanix.washingtonusa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start: lists the stations by title, and a tap opens that station. The stations name it
 * as their parent screen through R.array.activity_000_classes.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** Each station's title and screen, in the order listed. */
    static final Map<Integer, Class<?>> STATIONS = new LinkedHashMap<>();
    static {
        // Keys are string resource ids, turned into text only in onCreate. LinkedHashMap keeps
        // this put order as the row order, top to bottom. A second put with the same title id
        // would replace the class but keep the first position.
        STATIONS.put(R.string.Radio111155_activity_title, Radio111155.class);
        STATIONS.put(R.string.Radio111156_activity_title, Radio111156.class);
        STATIONS.put(R.string.Radio111157_activity_title, Radio111157.class);
        STATIONS.put(R.string.Radio111158_activity_title, Radio111158.class);
        STATIONS.put(R.string.Radio111159_activity_title, Radio111159.class);
        STATIONS.put(R.string.Radio111160_activity_title, Radio111160.class);
        STATIONS.put(R.string.Radio111161_activity_title, Radio111161.class);
        STATIONS.put(R.string.Radio111162_activity_title, Radio111162.class);
        STATIONS.put(R.string.Radio111163_activity_title, Radio111163.class);
        STATIONS.put(R.string.Radio111164_activity_title, Radio111164.class);
        STATIONS.put(R.string.Radio111165_activity_title, Radio111165.class);
        STATIONS.put(R.string.Radio111166_activity_title, Radio111166.class);
        STATIONS.put(R.string.Radio111167_activity_title, Radio111167.class);
        STATIONS.put(R.string.Radio111168_activity_title, Radio111168.class);
        STATIONS.put(R.string.Radio111169_activity_title, Radio111169.class);
        STATIONS.put(R.string.Radio111170_activity_title, Radio111170.class);
        STATIONS.put(R.string.Radio111171_activity_title, Radio111171.class);
        STATIONS.put(R.string.Radio111172_activity_title, Radio111172.class);
        STATIONS.put(R.string.Radio111173_activity_title, Radio111173.class);
        STATIONS.put(R.string.Radio111174_activity_title, Radio111174.class);
        STATIONS.put(R.string.Radio111175_activity_title, Radio111175.class);
        STATIONS.put(R.string.Radio111176_activity_title, Radio111176.class);
        STATIONS.put(R.string.Radio111177_activity_title, Radio111177.class);
        STATIONS.put(R.string.Radio111178_activity_title, Radio111178.class);
        STATIONS.put(R.string.Radio111179_activity_title, Radio111179.class);
        STATIONS.put(R.string.Radio111180_activity_title, Radio111180.class);
        STATIONS.put(R.string.Radio111181_activity_title, Radio111181.class);
        STATIONS.put(R.string.Radio111182_activity_title, Radio111182.class);
        STATIONS.put(R.string.Radio111183_activity_title, Radio111183.class);
        STATIONS.put(R.string.Radio111184_activity_title, Radio111184.class);
        STATIONS.put(R.string.Radio111185_activity_title, Radio111185.class);
        STATIONS.put(R.string.Radio111186_activity_title, Radio111186.class);
        STATIONS.put(R.string.Radio111187_activity_title, Radio111187.class);
        STATIONS.put(R.string.Radio111188_activity_title, Radio111188.class);
        STATIONS.put(R.string.Radio111189_activity_title, Radio111189.class);
        STATIONS.put(R.string.Radio111190_activity_title, Radio111190.class);
        STATIONS.put(R.string.Radio111191_activity_title, Radio111191.class);
        STATIONS.put(R.string.Radio111192_activity_title, Radio111192.class);
        STATIONS.put(R.string.Radio111193_activity_title, Radio111193.class);
        STATIONS.put(R.string.Radio111194_activity_title, Radio111194.class);
        STATIONS.put(R.string.Radio111195_activity_title, Radio111195.class);
        STATIONS.put(R.string.Radio111196_activity_title, Radio111196.class);
        STATIONS.put(R.string.Radio111197_activity_title, Radio111197.class);
        STATIONS.put(R.string.Radio111198_activity_title, Radio111198.class);
        STATIONS.put(R.string.Radio111199_activity_title, Radio111199.class);
        STATIONS.put(R.string.Radio111200_activity_title, Radio111200.class);
        STATIONS.put(R.string.Radio111201_activity_title, Radio111201.class);
        STATIONS.put(R.string.Radio111202_activity_title, Radio111202.class);
        STATIONS.put(R.string.Radio111203_activity_title, Radio111203.class);
        STATIONS.put(R.string.Radio111204_activity_title, Radio111204.class);
        STATIONS.put(R.string.Radio111205_activity_title, Radio111205.class);
    }

    /**
     * This list runs parallel to the adapter's titles: index i holds the class for row i. It is
     * filled in onCreate, so a new instance of the activity starts with it empty.
     */
    private final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        // One pass fills both lists, so title i and screen i always come from the same entry.
        for (Map.Entry<Integer, Class<?>> station : STATIONS.entrySet()) {
            // getString resolves the id in the locale that is current when the screen is created.
            titles.add(getString(station.getKey()));
            screens.add(station.getValue());
        }
        ListView list = new ListView(this);
        // With an id, the list's saved view state, such as its scroll position, is restored when
        // the activity is recreated.
        list.setId(android.R.id.list);
        // simple_list_item_1 shows each title as a single text row.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // Taps are handled by the activity itself, in onItemClick.
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes screens directly. This works because the adapter shows titles in the
        // same order and the list has no header rows. Each tap starts the station's activity by
        // its explicit class.
        startActivity(new Intent(this, screens.get(position)));
    }
}
