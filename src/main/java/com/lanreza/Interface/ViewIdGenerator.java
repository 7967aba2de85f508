/*
 * Hands out view ids by delegating directly to View.generateViewId().
 */
package com.lanreza.Interface;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {

        return View.generateViewId();

    }

}
