/*
 * Starts the library from an activity and shows what comes back. It builds one MosCallback with
 * fixed transaction fields, initialises it with a user name and password, and asks for a
 * settlement. Every ResultData and every command text the library reports is added to the screen.
 */
package com.rennetix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.rennetix.lib.MosCallback;
import com.rennetix.lib.ResultData;
import com.rennetix.lib.TransactionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A merchant's screen: it starts the library, runs a settlement and shows each result.
 */
public class ExampleActivity extends Activity implements TransactionResult {

    /**
     * Package-private so the Robolectric test can poll it; only onResult adds to it, in arrival
     * order.
     */
    final List<ResultData> results = new ArrayList<>();
    private TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        output = new TextView(this);
        setContentView(output);

        MosCallback mosCallback = new MosCallback(this);
        mosCallback.initialiseFields("SALE", "9000000000", "appKey", false, "customer@mail.example",
                "ref1", "bluetooth", "01-01-2026", "0");
        // The credentials fall back to fixed defaults when these system properties are absent.
        mosCallback.initialise(System.getProperty("example.user", "merchant"),
                System.getProperty("example.password", "secret"), this);
        mosCallback.doSettlement();
    }

    @Override
    public void onResult(ResultData resultData) {
        results.add(resultData);
        output.append(resultData + "\n");
        System.out.println("RESULT " + resultData);
    }

    @Override
    public void onCommand(String command) {
        output.append(command + "\n");
    }
}
