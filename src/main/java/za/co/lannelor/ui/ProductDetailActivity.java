package za.co.lannelor.ui;

public class ProductDetailActivity extends BaseActivity {
}
