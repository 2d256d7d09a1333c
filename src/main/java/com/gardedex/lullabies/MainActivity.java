/*
 * Shows the lullaby titles from a string-array resource and, when a row is tapped, starts
 * MusicPlayer with that row's zero-based position as an int extra.
 */
package com.gardedex.lullabies;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView lullabyList = findViewById(R.id.lullabyList);
        // createFromResource keeps the array's order, so a row's position is also its index in
        // R.array.lullabies.
        lullabyList.setAdapter(ArrayAdapter.createFromResource(this, R.array.lullabies,
                android.R.layout.simple_list_item_1));
        lullabyList.setOnItemClickListener(this);
    }

    //Opens the player on the tapped lullaby; MusicPlayer reads its index as viewID
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, MusicPlayer.class);
        // Positions start at 0, so tapping the fifth row sends 4.
        i.putExtra("viewID", position);
        startActivity(i);
    }
}
