package za.co.lannelor;

import android.support.v7.app.AppCompatActivity;

public class LannelorMainActivity extends AppCompatActivity {
}
