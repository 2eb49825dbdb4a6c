package unnamed;

// Filter of the shift data a controller loads when it starts; the pcm72 controllers ignore it.
public class ShiftFilterParams {
}
