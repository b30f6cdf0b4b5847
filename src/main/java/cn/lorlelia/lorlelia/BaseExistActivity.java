package cn.lorlelia.lorlelia;

/**
 * 顶层页面基类
 *
 */
public class BaseExistActivity extends BaseActivity {
}
