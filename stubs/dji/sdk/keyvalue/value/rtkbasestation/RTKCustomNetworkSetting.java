/* Stand-in for the DJI Mobile SDK v5: the NTRIP caster a custom network RTK service connects to. */
package dji.sdk.keyvalue.value.rtkbasestation;

public class RTKCustomNetworkSetting {
    private final String serverAddress;
    private final Integer port;
    private final String userName;
    private final String password;
    private final String mountPoint;

    public RTKCustomNetworkSetting(String serverAddress, Integer port, String userName, String password, String mountPoint) {
        this.serverAddress = serverAddress;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.mountPoint = mountPoint;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public Integer getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    @Override
    public String toString() {
        return "RTKCustomNetworkSetting{serverAddress=" + serverAddress + ", port=" + port + ", userName=" + userName + ", mountPoint=" + mountPoint + "}";
    }
}
