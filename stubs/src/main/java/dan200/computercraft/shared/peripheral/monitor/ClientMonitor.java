// Stand-in for ComputerCraft's ClientMonitor: the client's view of a monitor: its origin block and terminal.
package dan200.computercraft.shared.peripheral.monitor;

import dan200.computercraft.core.terminal.Terminal;

public class ClientMonitor {
    private final MonitorBlockEntity origin;
    private final Terminal terminal;

    public ClientMonitor(MonitorBlockEntity origin, Terminal terminal) {
        this.origin = origin;
        this.terminal = terminal;
    }

    public MonitorBlockEntity getOrigin() {
        return origin;
    }

    public Terminal getTerminal() {
        return terminal;
    }
}
