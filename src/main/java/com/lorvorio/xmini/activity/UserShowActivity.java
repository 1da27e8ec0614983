/*
 * Shows the clients passed in by the launching intent as a list of names and IP addresses.
 * initData reads the "people_count" extra as a list of ClientBean and logs it. initRv then
 * attaches a ClientAdapter and gives it that list.
 */
package com.lorvorio.xmini.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.adapter.ClientAdapter;
import com.lorvorio.xmini.bean.ClientBean;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.utils.LogUtils;

import java.util.List;

public class UserShowActivity extends BaseActivity {

    private RecyclerView mRvClient;
    private ClientAdapter mClientAdapter;
    private List<ClientBean> mClientBeanList;

    @Override
    protected int getLayout() {
        return R.layout.activity_user_show;
    }

    @Override
    protected void initPresenter() {

    }

    @Override
    protected void initView() {
        mRvClient = findViewById(R.id.rv_client);
    }

    @Override
    protected void initData() {
        // This is an unchecked cast of the extra. If the extra is absent the result is null, which
        // ClientAdapter.setData ignores, so the list stays empty.
        mClientBeanList = (List<ClientBean>) getIntent().getSerializableExtra("people_count");
        LogUtils.d("leo", "all client " + mClientBeanList);

        initRv();
    }

    @Override
    protected void initEvent() {

    }

    private void initRv() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mClientAdapter = new ClientAdapter(this);
        mRvClient.setLayoutManager(linearLayoutManager);
        mRvClient.setAdapter(mClientAdapter);

        mClientAdapter.setData(mClientBeanList);
    }
}
