/*
 * Writes semicolon-separated lines to debug_log.csv in the app's files directory and passes
 * Response objects to subscribers through a PublishSubject. File writes run synchronously on the
 * caller's thread, and their errors are printed and swallowed.
 */
package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.subjects.PublishSubject;

import app.core.Res;
import app.core.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class LogService {

    private static final String TAG = "LogService";
    public static final String logFilename = "debug_log.csv";

    /**
     * A PublishSubject delivers only items sent after a subscriber joins. Like other subjects, it
     * needs outside serialization if send is called from several threads at once.
     */
    public PublishSubject subject;

    public LogService() {
        super();

        this.subject = PublishSubject.create();
    }

    /**
     * Each message is written after a newline, so the file never ends with one. For a new file,
     * appending "a;b;c;d;" yields "Time;Position;Message;Code;\na;b;c;d;". The message text is
     * written as given, with no escaping.
     */
    public void appendToLogFile(String msg) {
        try {
            File applicationFiles = Res
                .currentApplication()
                .getApplicationContext()
                .getFilesDir();
            File file = new File(applicationFiles, logFilename);
            if (file.exists()) {
                FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write("\n" + msg);
                bw.close();
            } else {
                file.createNewFile();
                FileWriter fw = new FileWriter(file.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write("Time;Position;Message;Code;\n" + msg);
                bw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the header, and only when the file is missing; an existing file is left
     * untouched. The next append then puts its message on line two.
     */
    public void createLogFile() {
        try {
            File applicationFiles = Res
                .currentApplication()
                .getApplicationContext()
                .getFilesDir();
            File file = new File(applicationFiles, logFilename);

            if (!file.exists()) {
                file.createNewFile();
                FileWriter fw = new FileWriter(file.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write("Time;Position;Message;Code;");
                bw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items sent while nobody is subscribed are dropped.
     */
    public void send(Response res) {
        this.subject.onNext(res);
    }
}
