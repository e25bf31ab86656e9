package za.co.lannelor.ui;

public class SettingsActivity extends BaseActivity {
}
