/*
 * Empty device admin receiver that inherits every DeviceAdminReceiver callback unchanged.
 */
package jp.renronex.dozebuster

import android.app.admin.DeviceAdminReceiver

class DeviceAdmin : DeviceAdminReceiver() {
}
