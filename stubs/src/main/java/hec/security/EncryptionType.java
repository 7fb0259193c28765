// Stand-in for the host's password encryption kind; the first commit only names the type.
package hec.security;

public enum EncryptionType
{
}
