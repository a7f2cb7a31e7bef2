// Stand-in for the wizard framework's WizardException (the real library is not available):
// thrown by a provider's finish; the wizard shows its message and stays open.
package org.netbeans.spi.wizard;

public class WizardException extends Exception
{
}
