package kr.co.sysavan.unitywrapper;

public final class R
{

   private R() 
   {
   }
}
