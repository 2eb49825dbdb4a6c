package unnamed;

// Filter of the shift data a controller loads when it starts; the PC-Market controllers ignore it.
public class ShiftFilterParams {
}
