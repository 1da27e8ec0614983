/*
 * Generic presenter base that holds the hosting Activity and a view of any type V for subclasses.
 */
package com.lorvorio.xmini.common;

import android.app.Activity;

public class BasePresenter<V>
{
    protected V mView;
    
    protected Activity mContext;
    
    public BasePresenter(Activity context, V view){
        this.mContext = context;
        this.mView = view;
    }
    
}
