/*
 * Loads the native crypto, SSL and facade libraries once, when the class is initialised, and then
 * creates the three JNA-backed wrappers: QsscClient, QkdsClient and Qss. The static block runs
 * load() before any factory method can return, so a client built here can call into the native
 * code at once. load() uses System.loadLibrary when the isJar property is set, and absolute .dll
 * paths under Utils.getPath() otherwise.
 */
package com.ellalin.quantum.qss.client;

import com.ellalin.quantum.qss.client.impl.QkdsClient;
import com.ellalin.quantum.qss.client.impl.Qss;
import com.ellalin.quantum.qss.client.impl.QsscClient;
import com.ellalin.quantum.qss.client.impl.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientFactory {
    private static Logger log = LogManager.getLogger(IQsscClient.class.getName());

    public final static int QSSC = 0;
    public final static int QKDS = 1;

    static {
        // Runs once per class loader, so the libraries are not loaded again for each client
        // created.
        load();
    }

    public static IQsscClient createQsscClient(boolean fake){
        return new QsscClient(fake);
    }

    public static IQkdsClient createQkdsClient(boolean fake){
        return new QkdsClient(fake);
    }

    public static IQss createQss(){
        return new Qss();
    }

    public static void load() {
        log.info("java.library.path = " + System.getProperty("java.library.path"));

        String isJar = System.getProperty("isJar");
        if (isJar != null) {
            // Any value of isJar, even an empty one, takes this branch; names are resolved through
            // java.library.path and libcrypto and libssl come before the facade library.
            System.loadLibrary("libcrypto-1_1-x64");
            System.loadLibrary("libssl-1_1-x64");
            System.loadLibrary("libQssClientFacade-0");
        } else {
            try {
                log.info("jar path = " + Utils.getPath());
                // The file name is appended directly, so getPath() serves as a directory prefix
                // here.
                System.load(Utils.getPath() + "libcrypto-1_1-x64.dll");
                System.load(Utils.getPath() + "libssl-1_1-x64.dll");
                System.load(Utils.getPath() + "libQssClientFacade-0.dll");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        log.info("dll file load success");
    }

}
