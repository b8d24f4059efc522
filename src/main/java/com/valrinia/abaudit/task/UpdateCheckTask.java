/*
 * Fetches an installer descriptor over HTTP/2 with a 3-second connect timeout and reports true
 * when it names a version other than the running one.
 */
package com.valrinia.abaudit.task;

import com.valrinia.abaudit.contract.Constants;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Scanner;

import javafx.concurrent.Task;

/**
 * delegate check for update.
 *
 */
public class UpdateCheckTask extends Task<Boolean> {

    @Override
    protected Boolean call() throws Exception {

        final HttpResponse<String> response = HttpClient.
                newBuilder().
                version(HttpClient.Version.HTTP_2).
                connectTimeout(Duration.ofSeconds(3)).build().
                send(HttpRequest.newBuilder().
                        uri(URI.create("https://updates.example/absuite/abaudit.appinstaller")).
                        GET().build(), HttpResponse.BodyHandlers.ofString());
        // Only a 200 response is scanned; any other status, or a body with no matching line,
        // yields false, while a network error from send propagates and fails the task.
        if (response.statusCode() == 200) {
            try (Scanner scanner = new Scanner(response.body())) {
                String line;
                while (scanner.hasNext()) {
                    line = scanner.nextLine().trim();
                    // The first trimmed line of the form Version="ddd.ddd.ddd.0", each part
                    // exactly three digits, decides the result; it is true when that line does not
                    // contain the running version text.
                    if (line.matches("Version=\"(\\d{3}\\.){3}0\"")) {
                        return !line.contains(System.getProperty(Constants.PROP_VERSION, "999.999.999"));
                    }

                }
            }
        }
        return false;
    }
}
