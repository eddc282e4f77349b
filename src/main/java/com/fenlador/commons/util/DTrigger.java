package com.fenlador.commons.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Utility class to provide private triggering capabilities (aka: observer design pattern,
 * but made easier)
 */
public class DTrigger {

    /**
     * Marker for javadoc only, it marks a type that can be converted to <link>DTrigger</link> instance
     */
    public @interface DTriggerInstanceCompliant {
    }

    /**
     * Marker for javadoc only, it marks a type that can be converted to <link>DTrigger</link> object
     */
    public @interface DTriggerClassCompliant {
    }

    /*
     * Interface for clients receiving messages
     */
    public interface DTriggerReceiver {
        /**
         * This function is called when a subscribed message has been received
         * <p>
         * As we can if needed beware, this function will be called in the same thread that called
         * the "<link>trigger</link>" method unless the "<link>triggerOnUIThread</link>" method
         * has been used, in this case, the function will be called on the UI thread.
         * The best practice is to NEVER do any long-blocking process in onTriggerMessage
         * as it may lead to things like "Not Responding" or the like
         *
         * @param trigger a link to allow to get back a handle to the DTrigger object, so we can
         *                trigger other messages, for instance when responding to a trigger message
         * @param name,   the name of the message that has been thrown
         * @param args,   the args given
         */
        void onTriggerMessage(DTrigger trigger, String name, Object... args);
    }

    /*
     * Interface for clients emitting messages
     */
    public interface DTriggerMessageEmitter {
        DTrigger getMessageTrigger();
    }

    /**
     * Exception throwed if a triggering into a listener
     * needs the UI thread handler and it isn't set
     */
    public static class DTriggerUIThreadHandlerNotSetException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public DTriggerUIThreadHandlerNotSetException() {
            super("DTrigger UI thread handler isn't set, cannot trigger on UI thread from another thread !");
        }
    }

    /*
     * ------------
     * Static
     * ------------
     */

    protected static DTrigger mainInstance = null;
    /**
     * Second shared instance, separate from mainInstance; messages on one never reach listeners of
     * the other.
     */
    protected static DTrigger otherInstance = null;
    /**
     * Created lazily by with() and set back to null by destroy() once it holds no entries.
     */
    protected static Map<Object, DTrigger> associatedInstance = null;

    /**
     * Shared by every instance; while null, UI-thread delivery from a non-UI thread throws.
     */
    protected static Handler uiThreadHandler = null;

    /**
     * Get, or create and get, the singleton DTrigger instance
     * <p>
     * (this instance is unique across the whole APP)
     */
    public static DTrigger main() {
        DTrigger r;
        if (mainInstance == null) {
            r = new DTrigger();
            mainInstance = r;
        } else {
            r = mainInstance;
        }
        return r;
    }

    /**
     * Get another single instance of DTrigger in addition to the main one
     */
    public static DTrigger other() {
        DTrigger r;
        if (otherInstance == null) {
            r = new DTrigger();
            otherInstance = r;
        } else {
            r = otherInstance;
        }
        return r;
    }

    /**
     * Get, or create and get, the DTrigger object associated to the specified Object.
     *
     * @param o * Note: the object is only needed to retrieve it later by uniquely identifying
     *          the associated DTrigger instance, it doesn't need to listen or emit it
     */
    public static DTrigger with(Object o) {
        if (associatedInstance == null) {
            associatedInstance = new HashMap<Object, DTrigger>();
        }

        DTrigger r = associatedInstance.get(o);
        if (r == null) {
            r = new DTrigger();
            r.associatedObject = o;
            associatedInstance.put(o, r);
        }

        return r;
    }

    /**
     * Utility function that returns a prefixed message
     * with the given class and marked as being associated to class
     *
     * @param c,   the associated class
     * @param msg, the message to mark
     * @return the message if forged like "packagename.classname:msg"
     */
    @DTriggerClassCompliant
    public static String MSG(Class<?> c, String msg) {
        return c.getName() + ":" + msg;
    }

    /**
     * Utility function that returns a prefixed message
     * with a prefix mentioning explicitly an object hashcode and a class
     *
     * @param c,   the associated class
     * @param o,   the associated object
     * @param msg, the message to prefix
     * @return the same message prefixed like "packagename.classname[deadbeef]:msg"
     */
    @DTriggerInstanceCompliant
    public static String MSG(Class<?> c, Object o, String msg) {
        // Example: hashCode 255 gives "com.x.Foo[ff]:msg". Distinct objects can share a hash code
        // and so the same prefix.
        return c.getName() + "[" + Integer.toHexString(o.hashCode()) + "]:" + msg;
    }

    /**
     * Statically set the UI thread handler, it is needed if we want to use
     * the triggerOnUIThread methods
     *
     * @param uiThreadHandler, the handler created from the main thread
     */
    public static void setUIThreadHandler(Handler uiThreadHandler) {
        DTrigger.uiThreadHandler = uiThreadHandler;
    }

    /**
     * Unset the statically set UI thread handler
     */
    public static void unsetUIThreadHandler() {
        setUIThreadHandler(null);
    }

    /**
     * Destroy this DTrigger instance
     * (deleting listeners before quitting is a good idea)
     */
    public void destroy() {
        outerObservable.destroy();
        observersPerReceivers.clear();

        if (mainInstance == this) {
            mainInstance = null;
        } else if (otherInstance == this) {
            otherInstance = null;
        }

        if (associatedInstance != null) {
            if (associatedObject != null && associatedInstance.get(associatedObject) == this) {
                associatedInstance.remove(associatedObject);
            }
            // Dropping the empty map lets with() recreate it on demand.
            if (associatedInstance.isEmpty()) {
                associatedInstance = null;
            }
        }
        associatedObject = null;
    }

    /**
     * Destroy every DTrigger instances
     */
    public static void destroyAll() {
        if (mainInstance != null) {
            main().destroy();
        }
        if (otherInstance != null) {
            other().destroy();
        }
        if (associatedInstance != null) {
            // Keys are copied first because destroy() removes entries from the map being walked.
            ArrayList<Object> delete = new ArrayList<Object>();
            for (Object o : associatedInstance.keySet()) {
                delete.add(o);
            }
            for (Object o : delete) {
                with(o).destroy();
            }
        }
    }

    /*
     * --------------------
     * Fields and methods for instance level ----> NORMAL STUFF
     * --------------------
     */

    /**
     * Object to notify components that needs
     * to subscribe to trigger messages
     * <p>
     * App note: call trigger method to trigger a message.
     * Call addListenerXXX method to subscribe to it.
     */
    protected DTriggerOuterObservable outerObservable = new DTriggerOuterObservable();

    /**
     * Allow quickly link each receiver to the message observer
     * that has been constructed
     */
    protected HashMap<DTriggerReceiver, List<DTriggerOuterObserver>> observersPerReceivers =
            new HashMap<DTriggerReceiver, List<DTriggerOuterObserver>>();

    /**
     * The object that this parameter is associated, if specified
     */
    protected Object associatedObject = null;

    public DTrigger() {
        super();
    }

    /**
     * Sets the associated object without registering it in the map used by with().
     */
    public DTrigger(Object o) {
        super();
        associatedObject = o;
    }

    /**
     * Subscribe a receiver to ALL trigger messages
     */
    public void addListener(DTriggerReceiver receiver) {
        // The cast passes a null array rather than an array holding one null; a null filter means
        // every message.
        addListener(receiver, (String[]) null);
    }

    /**
     * Subscribe a receiver to the trigger messages whose name is one of the given filters
     * (all messages if no filter is given)
     * <p>
     * Note: you can specify more than once the same receiver to get on it more complex filtering
     */
    public void addListener(DTriggerReceiver receiver, String... messageFilters) {
        ArrayList<String> messageFilter = null;
        // A null array means no filtering. An empty array gives an empty list, which matches no
        // message at all.
        if (messageFilters != null) {
            messageFilter = new ArrayList<String>();
            for (String s : messageFilters) {
                messageFilter.add(s);
            }
        }
        // Each call builds a new observer, so the same receiver added twice is notified once per
        // registration.
        DTriggerOuterObserver observer =
                new DTriggerOuterObserver(receiver, messageFilter, false);
        outerObservable.addObserver(observer);
        List<DTriggerOuterObserver> observers = observersPerReceivers.get(receiver);
        if (observers == null) {
            observers = new ArrayList<DTriggerOuterObserver>();
        }
        observers.add(observer);
        // Put is needed when the list was just created; for an existing list it re-stores the same
        // one.
        observersPerReceivers.put(receiver, observers);
    }

    /**
     * Subscribe a receiver to ALL the trigger messages
     * <p>
     * Make all the messages trigged on the UI thread
     * to be "processed" through the "onTriggerMessage" function of the receivers,
     * so this will let the receives be able to have the opportunity
     * to update their UI from the main thread without facing threads issues
     * <p>
     * Warning: this function will need the UI thread handler to be set.
     */
    public void addListenerOnUIThread(DTriggerReceiver receiver) {
        // The cast passes a null array, so the receiver gets every message, always delivered on
        // the UI thread.
        addListenerOnUIThread(receiver, (String[]) null);
    }

    /**
     * Subscribe a receiver to the trigger messages whose name is one of the given filters
     * (all messages if no filter is given), delivering them on the UI thread.
     * <p>
     * Note: you can specify more than once the same receiver to get on it more complex filtering
     * <p>
     * Warning: this function will need the UI thread handler to be set.
     */
    public void addListenerOnUIThread(DTriggerReceiver receiver,
                                      String... messageFilters) {
        ArrayList<String> messageFilter = null;
        if (messageFilters != null) {
            messageFilter = new ArrayList<String>();
            for (String s : messageFilters) {
                messageFilter.add(s);
            }
        }
        DTriggerOuterObserver observer =
                new DTriggerOuterObserver(receiver, messageFilter, true);
        outerObservable.addObserver(observer);
        List<DTriggerOuterObserver> observers = observersPerReceivers.get(receiver);
        if (observers == null) {
            observers = new ArrayList<DTriggerOuterObserver>();
        }
        observers.add(observer);
        observersPerReceivers.put(receiver, observers);
    }

    /**
     * Remove a listener from the associated DTrigger object
     * </p>
     * (that means the receiver will stop to receive all message types it has subscribed to)
     */
    public void deleteListener(DTriggerReceiver receiver) {
        List<DTriggerOuterObserver> observers = observersPerReceivers.remove(receiver);
        if (observers != null) {
            for (DTriggerOuterObserver observer : observers) {
                outerObservable.deleteObserver(observer);
            }
        }
    }

    /**
     * Delete listeners of the associated DTrigger object
     */
    public void deleteListeners() {
        // Keys are copied to an array because deleteListener() removes them from the map.
        DTriggerReceiver[] receivers =
                observersPerReceivers.keySet()
                        .toArray(new DTriggerReceiver[observersPerReceivers.keySet().size()]);
        for (DTriggerReceiver receiver : receivers) {
            deleteListener(receiver);
        }
    }

    /**
     * Trigger a message emitted from the associated DTrigger instance, to its listeners,
     * that are going to receive it in their "onTriggerMessage" methods, in the same thread
     */
    public void trigger(String message) {
        // Receivers get null, not an empty array, as args.
        trigger(message, (Object[]) null);
    }

    /**
     * Trigger a message emitted from the associated DTrigger instance, to its listeners,
     * that are going to receive it in their "onTriggerMessage" methods, in the same thread
     */
    public void trigger(String message, Object... args) {
        // Arrays.deepToString prints "null" for a null args array.
        Log.d("DTrigger", "Gonna trigger \"" + message + "\" with " + Arrays.deepToString(args));
        DTriggerMessage msg = new DTriggerMessage();
        msg.args = args;
        msg.name = message;
        outerObservable.triggerOutside(msg);
    }

    /**
     * Trigger a message emitted from the associated DTrigger instance, to its listeners,
     * that are going to receive it in their "onTriggerMessage" methods, NO MATTER THE THREAD WE ARE
     * the trigger has been initiated in.
     * <p>
     * Warning: we can trigger on the UI thread only if the UI thread handler has been registered
     */
    public void triggerOnUIThread(String message) {
        triggerOnUIThread(message, (Object[]) null);
    }

    /**
     * Trigger a message emitted from the associated DTrigger instance, to its listeners,
     * that are going to receive it in their "onTriggerMessage" methods, NO MATTER THE THREAD WE ARE
     * the trigger has been initiated in.
     * <p>
     * Warning: we can trigger on the UI thread only if the UI thread handler has been registered
     */
    public void triggerOnUIThread(String message, Object... args) {
        Log.d("DTrigger",
                "Gonna trigger \"" + message + "\" on UI thread with " + Arrays.deepToString(args));
        DTriggerMessage msg = new DTriggerMessage();
        msg.args = args;
        msg.name = message;
        // Forces UI-thread delivery even for listeners added with addListener().
        msg.uiThread = true;
        outerObservable.triggerOutside(msg);
    }

    /**
     * Trigger a message emitted from the associated DTrigger instance, to its listeners,
     * that are going to receive it in their "onTriggerMessage" methods, NO MATTER THE THREAD WE ARE
     * the trigger has been initiated in.
     * <p>
     * The difference with the {@link #triggerOnUIThread(String)} & the {@link #triggerOnUIThread(String, Object...)}
     * is that it is synchronous: we are waiting for it to completely finish before returning
     * from this function, in this case, the trigger action on the UI thread has been successfully
     * completed
     * <p>
     * Be careful: if used in mixt context, this can throw an exception or even cause a deadlock
     * <p>
     * Warning: we can trigger on the UI thread only if the UI thread handler has been registered
     *
     * @throws DTriggerUIThreadHandlerNotSetException this exception may be thrown if this method
     *                                                is called outside the UI thread while the
     *                                                UI thread handler isn't set
     */
    public void triggerOnUIThreadSynchronously(String message) {
        triggerOnUIThreadSynchronously(message, (Object[]) null);
    }

    /**
     * Trigger a message emitted from the associated DTrigger instance, to its listeners,
     * that are going to receive it in their "onTriggerMessage" methods, NO MATTER THE THREAD WE ARE
     * the trigger has been initiated in.
     * <p>
     * The difference with the {@link #triggerOnUIThread(String)} & the {@link #triggerOnUIThread(String, Object...)}
     * is that it is synchronous: we are waiting for it to completely finish before returning
     * from this function, in this case, the trigger action on the UI thread has been successfully
     * completed
     * <p>
     * Be careful: if used in mixt context, this can throw an exception or even cause a deadlock
     * <p>
     * Warning: we can trigger on the UI thread only if the UI thread handler has been registered
     *
     * @throws DTriggerUIThreadHandlerNotSetException this exception may be thrown if this method
     *                                                is called outside the UI thread while the
     *                                                UI thread handler isn't set
     */
    public void triggerOnUIThreadSynchronously(String message, Object... args) {
        Log.d("DTrigger",
                "Gonna trigger \"" + message + "\" on UI thread synchronously with " +
                        Arrays.deepToString(args));
        DTriggerMessage msg = new DTriggerMessage();
        msg.args = args;
        msg.name = message;
        msg.uiThread = true;
        // Only read when uiThread is also set; makes the caller wait for each UI-thread listener
        // in turn.
        msg.uiThreadSynchronous = true;
        outerObservable.triggerOutside(msg);
    }

    /**
     * Get the object associated to this DTrigger instance, if there is one
     */
    public Object getAssociatedObject() {
        return associatedObject;
    }

    /*
     * --------------------------------------
     * Observer & Observable: innards
     * --------------------------------------
     */

    /**
     * Observable class that will be observed by receivers
     * in order to catch (the observers) the triggered messages
     */
    private class DTriggerOuterObservable extends Observable {
        protected void triggerOutside(DTriggerMessage message) {
            // Observable notifies only after setChanged(); notifyObservers then clears the flag
            // for the next message.
            setChanged();
            notifyObservers(message);
        }

        protected void destroy() {
            // Only detaches observers; observersPerReceivers is cleared by the caller.
            deleteObservers();
        }
    }

    /**
     * Class used to hold receivers to the
     * message filter that has been registered, can be null
     */
    private class DTriggerOuterObserver implements Observer {
        /**
         * One per registration; messageFilter null means all messages, uiThread forces UI-thread
         * delivery.
         */
        public DTriggerReceiver receiver = null;
        public List<String> messageFilter = null;
        public boolean uiThread = false;

        public DTriggerOuterObserver(DTriggerReceiver receiver,
                                     List<String> messageFilter,
                                     boolean uiThread) {
            super();
            this.receiver = receiver;
            this.messageFilter = messageFilter;
            this.uiThread = uiThread;
        }

        public void update(Observable observable, Object data) {
            if (data != null && data instanceof DTriggerMessage) {
                final DTriggerMessage message = (DTriggerMessage) data;
                // Matching is by exact equals on the whole name, so MSG()-prefixed names need the
                // same prefix in the filter.
                if (messageFilter == null || messageFilter.contains(message.name)) {
                    // UI delivery is used when either the message or the registration asks for it.
                    boolean onUI = (message.uiThread || uiThread);
                    // True when the current thread is the main looper's thread.
                    boolean gotta_be_on_UI_thread = (Looper.getMainLooper().getThread() == Thread.currentThread());

                    // Already on the UI thread, so the receiver is called inline. This also keeps
                    // a synchronous trigger from waiting on a post to its own thread.
                    if (onUI && gotta_be_on_UI_thread) {
                        Log.d("DTrigger",
                                "Triggering \"" + message.name + "\" with " +
                                        Arrays.deepToString(message.args) + " to " + receiver +
                                        " on UI thread (immediately)");
                        trigger_current(message);
                    } else {
                        if (onUI) {
                            if (uiThreadHandler == null) {
                                // This escapes through notifyObservers to the trigger caller, and
                                // observers not yet notified skip this message.
                                throw new DTriggerUIThreadHandlerNotSetException();
                            } else if (!message.uiThreadSynchronous) {
                                Log.d("DTrigger",
                                        "Triggering \"" + message.name + "\" with " +
                                                Arrays.deepToString(message.args) + " to " +
                                                receiver + " on UI thread (delayed, asynchronous)");
                                // Returns at once; the receiver runs later on the UI thread, after
                                // this trigger call has returned.
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trigger_current(message);
                                    }
                                });
                            } else {
                                Log.d("DTrigger",
                                        "Triggering \"" + message.name + "\" with " +
                                                Arrays.deepToString(message.args) + " to " +
                                                receiver + " on UI thread (delayed, synchronous)");
                                // The flag records completion so a notify that fires before wait()
                                // starts is not lost: the loop checks it first.
                                final List<Boolean> done = new ArrayList<Boolean>();
                                // A fresh Byte is created, so each synchronous delivery locks its
                                // own monitor.
                                final Byte synchronizer = new Byte((byte) 1);
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trigger_current(message);
                                        synchronized (synchronizer) {
                                            done.add(true);
                                            synchronizer.notify();
                                        }
                                    }
                                });
                                // block the calling thread until the UI thread has delivered the message
                                synchronized (synchronizer) {
                                    try {
                                        // An interrupt exits the loop through the catch, so the
                                        // caller returns before delivery may have run.
                                        while (done.size() < 1) {
                                            synchronizer.wait();
                                        }
                                    } catch (InterruptedException ex) {
                                        Thread.currentThread().interrupt();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            Log.d("DTrigger",
                                    "Triggering \"" + message.name + "\" with " +
                                            Arrays.deepToString(message.args) + " to " + receiver +
                                            " on current thread (immediately)");
                            trigger_current(message);
                        }
                    }
                }
            }
        }

        protected void trigger_current(DTriggerMessage message) {
            // Exceptions from the receiver propagate to whoever runs this: the trigger caller, or
            // the UI-thread looper for posted deliveries.
            receiver.onTriggerMessage(DTrigger.this, message.name, message.args);
        }
    }

    /**
     * Trigger message allows to embark additional
     * parameters to the emitted message such as the UI thread
     * flag
     */
    private class DTriggerMessage {
        /**
         * Per-call carrier; uiThread and uiThreadSynchronous stay false for plain trigger().
         */
        public String name = null;
        public Object args[] = null;
        public boolean uiThread = false;
        public boolean uiThreadSynchronous = false;
    }
}
