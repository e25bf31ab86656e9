package za.co.lannelor.ui;

import android.support.v7.app.AppCompatActivity;

public class BrowseActivity extends AppCompatActivity {
}
