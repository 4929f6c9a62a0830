/*
 * Concrete message service that names the MessageService2 process as its partner and, when bound,
 * returns one lazily created stub that controls MessageService2.
 */
package me.tenyears.futureline.services;

import android.content.Intent;
import android.os.IBinder;

public class MessageService1 extends MessageService {

    public static final String ANOTHER_PROCESS_NAME = "me.tenyears.futureline:MessageService2";

    private StrongService serviceSoul;

    @Override
    public IBinder onBind(Intent i) {
        if (serviceSoul == null) {
            serviceSoul = createSoul(MessageService2.class);
        }
        return (IBinder) serviceSoul;
    }

    @Override
    protected String getAnotherProcessName() {
        return ANOTHER_PROCESS_NAME;
    }
}
