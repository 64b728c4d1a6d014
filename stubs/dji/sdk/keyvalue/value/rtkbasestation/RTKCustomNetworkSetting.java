/* Stand-in for the DJI Mobile SDK v5: the NTRIP caster a custom network RTK service connects to
   (the stand-in contacts no caster, so the password is not kept). */
package dji.sdk.keyvalue.value.rtkbasestation;

public class RTKCustomNetworkSetting {
    private final String serverAddress;
    private final Integer port;
    private final String userName;
    private final String mountPoint;

    public RTKCustomNetworkSetting(String serverAddress, Integer port, String userName, String password, String mountPoint) {
        this.serverAddress = serverAddress;
        this.port = port;
        this.userName = userName;
        this.mountPoint = mountPoint;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public Integer getPort() {
        return port;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    @Override
    public String toString() {
        return "RTKCustomNetworkSetting{serverAddress=" + serverAddress + ", port=" + port + ", userName=" + userName + ", mountPoint=" + mountPoint + "}";
    }
}
