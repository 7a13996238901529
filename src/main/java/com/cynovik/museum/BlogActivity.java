/*
 * Sets the blog screen's title from an intent extra and customises up navigation. The title extra
 * may hold either a string resource id or a plain string under one key. Up navigation goes to a
 * parent class named by another extra, or otherwise to the manifest-declared parent.
 */
package com.cynovik.museum;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NavUtils;

import com.cynovik.guide.BaseBlogActivity;

public class BlogActivity extends BaseBlogActivity
{
    public static final String EXTRA_BLOG_TITLE = "BlogActivity_extra_title";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(getIntent().hasExtra(EXTRA_BLOG_TITLE))
        {
            // A String stored under this key reads back as the default 0 here, so a zero sends the
            // value down the plain-string branch.
            int titleId = getIntent().getIntExtra(EXTRA_BLOG_TITLE, 0);
            if(titleId != 0)
            {
                setTitle(titleId);
            }
            else
            {
                setTitle(getIntent().getStringExtra(EXTRA_BLOG_TITLE));
            }
        }
    }

    @Override
    protected void navUpInternal()
    {
        if(getIntent().hasExtra("extra_parent_activity_class"))
        {
            try
            {
                Intent intent = new Intent(this, Class.forName(getIntent().getStringExtra("extra_parent_activity_class")));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, intent);
                return;
            }
            catch(ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        // Reached when no parent class extra is given or its class cannot be loaded.
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent( this ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
