package za.co.lannelor.ui;

public class SplashActivity extends BaseActivity {
}
