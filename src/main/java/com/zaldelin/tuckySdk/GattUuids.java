/*
 * Holds the GATT UUIDs that Tucky uses to look up services, characteristics and the client
 * configuration descriptor, and to match the UUIDs that arrive in its callbacks. Each is parsed
 * once, when the class loads.
 */
package com.zaldelin.tuckySdk;

import java.util.UUID;

@SuppressWarnings("HardCodedStringLiteral")
class GattUuids {
    /**
     * The 16-bit assigned numbers are written out in full on the Bluetooth base UUID.
     * UUID.fromString ignores hex case, so the mix of upper and lower case here still compares
     * equal in Tucky's equals checks.
     */
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final UUID THERMOMETER_SERVICE_UUID = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");

    static final UUID TEMPERATURE_MEASUREMENT_UUID = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");

    static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");

    static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");

    static final UUID MODEL_NUMBER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    /**
     * The three custom services have their own 128-bit UUIDs, while the characteristics Tucky
     * reads inside them use the base-UUID form.
     */
    static final UUID CUSTOM_SERVICE_UUID = UUID.fromString("C67B1970-5A63-41D4-9F35-F5218E4C6C83");

    static final UUID CUSTOM_CONFIG_UUID = UUID.fromString("00001972-0000-1000-8000-00805f9b34fb");

    static final UUID CUSTOM_SERVICE_2_UUID = UUID.fromString("1b561960-df3c-4d2a-b319-8f26bee36772");

    static final UUID CUSTOM_CHARACTERISTIC_UUID = UUID.fromString("00001961-0000-1000-8000-00805f9b34fb");

    static final UUID CUSTOM_SERVICE_3_UUID = UUID.fromString("e68f1980-8e6d-4254-9650-a4c165f927c8");

    static final UUID CUSTOM_CHARACTERISTIC_2_UUID = UUID.fromString("00001981-0000-1000-8000-00805f9b34fb");

    static final UUID CURRENT_TIME_SERVICE_UUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");

    static final UUID CURRENT_TIME_UUID = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");


}
