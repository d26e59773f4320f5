/*
 * Draws one row of a lazy list of printer devices. It takes items[index], decides whether that
 * device is being connected, and shows it in PrinterItemCard with a click that calls
 * viewModel.connectDevice. The boxed invoke unboxes its arguments and forwards to the int
 * overload, which can skip the row when nothing changed. Status and current device are State
 * values read on each composition, and the click handler is cached in the composer between
 * compositions.
 */
package com.example.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;

import com.example.model.BluetoothPrinterDevice;
import com.example.model.ConnectionStatus;
import com.example.ui.MainViewModel;
import com.example.ui.components.CommonComponentsKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NearbyDeviceItemContent extends Lambda<Unit>
        implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<BluetoothPrinterDevice> items;
    private final MainViewModel viewModel;
    private final State<ConnectionStatus> connectionState;
    private final State<BluetoothPrinterDevice> connectedDevice;

    public NearbyDeviceItemContent(List<BluetoothPrinterDevice> items, MainViewModel viewModel,
            State<ConnectionStatus> connectionState, State<BluetoothPrinterDevice> connectedDevice) {
        super(4);
        this.items = items;
        this.viewModel = viewModel;
        this.connectionState = connectionState;
        this.connectedDevice = connectedDevice;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        // Mark which of the scope and index arguments changed since the last composition.
        int dirty = changed;
        // When the caller's bits in 6 already describe scope, the composer is not asked; otherwise
        // it is asked, giving 4 if scope changed and 2 if it did not.
        if ((changed & 6) == 0) {
            dirty |= composer.changed(scope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Nothing changed: keep the previous composition of this item.
        if ((dirty & 0x93) == 0x92 && composer.getSkipping()) {
            // Example: unchanged scope gives 2 and unchanged index 16; with the caller's 0x80 bit
            // set and bit 1 clear, dirty & 0x93 equals 0x92. The return precedes the replace
            // group, so nothing needs closing.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        final BluetoothPrinterDevice device = items.get(index);
        composer.startReplaceGroup(-513786336);
        ComposerKt.sourceInformation(composer, "C*285@12909L80,282@12759L248:DevicesScreen.kt#2thlc2");
        boolean isConnecting;
        // A row counts as connecting only under CONNECTING status with a held device of the same
        // address; reading both State values here makes the row recompose when they change.
        if (connectionState.getValue() == ConnectionStatus.CONNECTING) {
            BluetoothPrinterDevice current = connectedDevice.getValue();
            isConnecting = Intrinsics.areEqual(current != null ? current.getAddress() : null, device.getAddress());
        } else {
            isConnecting = false;
        }
        ComposerKt.sourceInformationMarkerStart(composer, -155111493, "CC(remember):DevicesScreen.kt#9igjgp");
        // Using | rather than || keeps both changed calls running, so each records its current
        // value for the next comparison.
        boolean invalid = composer.changedInstance(viewModel) | composer.changed(device);
        Object onClick = composer.rememberedValue();
        // Empty means this slot was never filled, so the first pass always builds and stores a
        // handler.
        if (invalid || onClick == Composer.Companion.getEmpty()) {
            Function0<Unit> connect = () -> {
                viewModel.connectDevice(device);
                return Unit.INSTANCE;
            };
            onClick = connect;
            composer.updateRememberedValue(onClick);
        }
        ComposerKt.sourceInformationMarkerEnd(composer);
        CommonComponentsKt.PrinterItemCard(device, isConnecting, (Function0<Unit>) onClick, null, composer, 0, 8);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
