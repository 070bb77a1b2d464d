package go.VinciRequestSign.gojni;

public final class R {
  private R() {
    
  }
}
