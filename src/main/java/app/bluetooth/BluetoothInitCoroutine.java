/*
 * Coroutine body that prepares Bluetooth for MainActivity: it disables the btSet control, stores
 * the default adapter in MainActivity's static bluetoothAdapter, then either falls back to Wi-Fi
 * when no adapter exists or asks the user to turn Bluetooth on. It then loads paired devices and
 * re-enables the control. It has no suspension points, so one call to invokeSuspend runs it to the
 * end.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.renstarterfree.R;
import com.welvora.MainActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(
        c = "com.welvora.MainActivity$btInit$1",
        f = "MainActivity.kt",
        l = {},
        m = "invokeSuspend"
)
public final class BluetoothInitCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    // Receiver scope set by create; invokeSuspend never reads it.
    public CoroutineScope scope;
    public final MainActivity activity;

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // Each start gets a fresh instance bound to the same activity, so runs share only
        // MainActivity's static fields.
        BluetoothInitCoroutine coroutine = new BluetoothInitCoroutine(activity, completion);
        coroutine.scope = (CoroutineScope) value;
        return (Continuation) coroutine;
    }

    @Override
    public final Object invoke(CoroutineScope value, Continuation<? super Unit> completion) {
        // Builds the instance and runs its body at once with Unit as the resume value, returning
        // Unit.
        return ((BluetoothInitCoroutine) (Object) this.create(value, completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Stays disabled until the last step, after paired devices are loaded.
        activity.findViewById(R.id.btSet).setEnabled(false);
        MainActivity.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With no adapter, the app switches to Wi-Fi for good. When useWifi is already set,
        // nothing is shown and only onlyWifi is set.
        if (MainActivity.bluetoothAdapter == null && !MainActivity.useWifi) {
            activity.showToast("this device doesn't support bluetooth");
            MainActivity.useWifi = true;
            MainActivity.onlyWifi = true;
        }
        else if (!MainActivity.useWifi) {
            // Reaching this with useWifi false means the adapter is non-null, so isEnabled cannot
            // be called on null.
            if (!MainActivity.bluetoothAdapter.isEnabled()) {
                // Only launches the system request. The body does not wait for the answer, which
                // arrives under requestCodeBt, and goes straight on to findPairedDevices.
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), MainActivity.requestCodeBt);
            }
        }
        if (MainActivity.bluetoothAdapter == null) MainActivity.onlyWifi = true;
        // Runs on every path, including the Wi-Fi fallback with a null adapter.
        MainActivity.findPairedDevices(activity);
        activity.findViewById(R.id.btSet).setEnabled(true);
        return Unit.INSTANCE;
    }

    public BluetoothInitCoroutine(MainActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }
}
