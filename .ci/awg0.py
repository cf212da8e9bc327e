# Holds a tun device named awg0 up while it runs (as root). It stands for the tunnel device that
# VpnDetector looks for, which the GoBackend stand-in does not create; the VPN tests need it.
import fcntl, os, struct, subprocess, time

fd = os.open('/dev/net/tun', os.O_RDWR)
fcntl.ioctl(fd, 0x400454ca, struct.pack('16sH', b'awg0', 0x0001 | 0x1000))  # TUNSETIFF: IFF_TUN | IFF_NO_PI
subprocess.run(['ip', 'link', 'set', 'awg0', 'up'], check=True)
while True:
    time.sleep(3600)
