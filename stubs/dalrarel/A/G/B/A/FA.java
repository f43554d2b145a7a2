package dalrarel.A.G.B.A;

/** Stand-in for the spring embedder's time and temperature settings, taken and not used. */
public class FA {
    public void A(long maxTime) {
    }

    public void A(double initialTemperature) {
    }

    public void B(double finalTemperature) {
    }
}
