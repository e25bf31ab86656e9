package za.co.lannelor.ui;

public class DownloadsActivity extends BaseActivity {
}
