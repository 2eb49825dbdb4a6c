package unnamed;

// Context handed to TypeDescriptor.describe.
public interface DescribeContext {
}
