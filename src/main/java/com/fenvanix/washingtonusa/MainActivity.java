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
        STATIONS.put(R.string.Radio111156_activity_title, Radio111156.class);
        // stations
    }

    private final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        for (Map.Entry<Integer, Class<?>> station : STATIONS.entrySet()) {
            titles.add(getString(station.getKey()));
            screens.add(station.getValue());
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, screens.get(position)));
    }
}
