package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.EventType;

import java.util.HashMap;
import java.util.Map;

// A host app's part: it starts the SDK with its app key, reads a dynamic variable, runs a code-block test
// and tracks an event, and prints what each call gave.
public class ExampleActivity extends Activity {
    static final ApptimizeVar<String> welcomeText = ApptimizeVar.createString("welcomeText", "Hello");
    private TextView output;

    // The code-block test "Checkout flow": one method per variant, baseline() when not enrolled.
    public static class CheckoutTest extends ApptimizeTest {
        final StringBuilder ran = new StringBuilder();

        @Override
        public void baseline() {
            ran.append("baseline");
        }

        public void variation1() {
            ran.append("variation1");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        output = new TextView(this);
        setContentView(output);
        Apptimize.setup(this, "example-key");
        print("setup called with app key example-key");
    }

    // The app's calls, once the SDK has its configuration.
    public void runCalls() {
        print("dynamic variable welcomeText = " + welcomeText.value());
        CheckoutTest test = new CheckoutTest();
        RuntimeException failure = Apptimize.getCore().runTestByName("Checkout flow", test);
        print("code-block test Checkout flow ran " + test.ran + (failure == null ? "" : ", failed: " + failure));
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("items", 3);
        Apptimize.getCore().trackEvent("checkout", EventType.METRIC, data);
        print("tracked event checkout " + data);
    }

    private void print(String line) {
        output.append(line + "\n");
        System.out.println("[example] " + line);
    }
}
