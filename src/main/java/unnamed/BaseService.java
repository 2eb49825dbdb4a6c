package unnamed;

// A service of the sale that a device or remote system provides (RemoteService is one).
public interface BaseService {
}
