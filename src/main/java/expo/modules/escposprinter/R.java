package expo.modules.escposprinter;

public final class R {
  private R() {}
}
